/*
 * Origin of a parameter's value; isConstant and isReference test for the first two.
 */
package kd.ai.gai.core.flow.param.dimension;

/**
 * 参数值的来源：常量，引用上游节点的输出，或运行时动态生成（如批量节点的元素变量）。
 */
public enum ParamSource {
    CONSTANT,
    REFERENCE,
    DYNAMIC
}
