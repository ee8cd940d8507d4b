/*
 * Values that tell which side of a node a parameter belongs to.
 */
package kd.ai.gai.core.flow.param.dimension;

/**
 * 参数的方向：节点的输入、输出，或两者（开始节点的入参、结束节点的出参）。
 */
public enum ParamDirection {
    INPUT,
    OUTPUT,
    BOTH
}
