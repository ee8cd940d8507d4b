/*
 * When a flow is saved, records which tools its Tool nodes use: the tool id of every Tool node
 * action is gathered and passed to RefrenceRelationService as a relation from gai_tool entries to
 * the gai_process entry with the current flow's id.
 */
package kd.ai.gai.plugin.flow.listener.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.domain.dto.refrence.SaveRefrenceParam;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.service.RefrenceRelationService;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowSaveListener;
import kd.bos.dataentity.OperateOption;

public class ListenerImpl4Tool implements IFlowSaveListener {
    @Override
    public void beginFlowSaveTransaction(FlowOperationManager flowOperationManager, OperateOption saveOption) {
        List<ToolAction> toolActionList = flowOperationManager.getNodeActions(ProcessNodeType.Tool);
        // A set collapses duplicates, so two nodes using the same tool give one id; the initial
        // capacity of 1 only sizes the table, which grows as needed.
        Set<Long> tool_ids = new HashSet<>(1);
        toolActionList.forEach(toolAction -> tool_ids.add(toolAction.getToolId()));
        // With no Tool nodes the set is empty and saveRelation still runs with it.
        SaveRefrenceParam param = new SaveRefrenceParam("gai_tool", tool_ids, "gai_process", flowOperationManager.getFlow().getId());
        RefrenceRelationService.saveRelation(param);
    }
}
