package kd.ai.gai.core.flow.param.dimension;

/**
 * 参数值的来源：常量，或引用上游节点的输出。
 */
public enum ParamSource {
    CONSTANT,
    REFERENCE
}
