/*
 * Gives the output parameters that a design node offers downstream.
 */
package kd.ai.gai.core.flow.node;

import java.util.List;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 设计器中的节点：它向下游提供的输出参数。
 */
public interface DesignNode {
    List<ParamDefinition> getOutputParams();
}
