/*
 * Contract each node kind implements, so the designer can list the node's outputs for downstream
 * pickers and check its own inbound references.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 节点在引用关系中的两面：它可被下游引用的输出参数，以及它引用上游参数的有效性（错误提示，通过为空）。
 */
public interface INodeRefrence {
    List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config);

    String validateInRefrenceParams();
}
