/*
 * After nodes are added to a flow whose parameter mode is VARIABLE, sets the script language of
 * the code actions belonging to those new nodes to the JavaScript code. Code nodes that already
 * existed keep their language, and a null or empty node list changes nothing.
 */
package kd.ai.gai.plugin.flow.listener.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.script.ScriptLanguage;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowNewNodesListener;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 代码节点 新增节点侦听器实现
 *
 */
public class ListenerImpl4Code implements IFlowNewNodesListener {

    @Override
    public void afterNewNodes(FlowOperationManager flowOperationManager, List<Node> newNodes) {
        if (CollectionUtils.isEmpty(newNodes)) {
            return;
        }
        if (!ParamMode.VARIABLE.name().equals(flowOperationManager.getFlow().getParamMode())) {
            return;
        }
        List<CodeAction> actions = flowOperationManager.getNodeActions(ProcessNodeType.Code);

        // New nodes are matched to code actions by id, so any action whose id is not among the
        // added nodes is skipped.
        Set<Integer> newNodeIds = newNodes.stream().map(Node::getId).collect(Collectors.toSet());
        actions.forEach(action -> {
            if (!newNodeIds.contains(action.getId())) {
                return;
            }
            action.setLanguage(ScriptLanguage.JAVASCRIPT.getCode());
        });
    }
}
