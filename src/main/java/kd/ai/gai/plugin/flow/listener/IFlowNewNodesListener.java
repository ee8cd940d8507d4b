package kd.ai.gai.plugin.flow.listener;

import java.util.List;

import kd.ai.gai.core.engine.flow.Node;

/**
 * 新增节点侦听器
 *
 */
public interface IFlowNewNodesListener extends IFlowOperationListener {

    /**
     * 流程新增节点 完成后处理
     *
     * @param flowOperationManager 流程操作管理器
     * @param newNodes 新增节点
     */
    void afterNewNodes(FlowOperationManager flowOperationManager, List<Node> newNodes);
}
