/*
 * Merges a template flow dropped on the canvas into the current flow and reports the result to the
 * front end. handleEvent parses the template and removes its recommend nodes. It then lets
 * template listeners adjust the template while it still has its own ids, merges it, saves it
 * through the model service, and sends the merged flow JSON together with the template's validate
 * contents. merge builds a map from old ids to new ones, applies it to nodes, connections, block
 * ids and parameter references, and advances the flow's max node id.
 */
package kd.ai.gai.plugin.flow.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.flow.template.FlowTemplateFactory;
import kd.ai.gai.core.util.RecommendNodeUtil;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.listener.FlowOperationListenerManager;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowTemplateListener;

/**
 * 把拖到画布上的模板（流程 JSON，id 为模板的 id）并入当前流程：模板开始、结束节点的参数追加到
 * 当前的开始、结束节点（重名的舍弃），其余节点和连线换成新的 id 后加入。模板侦听器先处理模板的节点。
 */
public class LoadFlowTemplateEventHandler extends AbstractFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        Flow template = JsonUtil.fromJson(eventArgs, Flow.class);
        // Runs before the listeners, so they never see recommend nodes.
        RecommendNodeUtil.removeRecommendNode(template);
        // A template id that is not found still gets an empty FlowTemplate, so the listeners and
        // the reply always have a template object.
        FlowTemplate flowTemplate = FlowTemplateFactory.getTemplateById(template.getId()).orElseGet(FlowTemplate::new);
        flowTemplate.setFlow(template);
        FlowOperationManager manager = new FlowOperationManager(template, FlowEditingContext.get());
        for (IFlowTemplateListener listener : FlowOperationListenerManager.getFlowOperationListener(IFlowTemplateListener.class)) {
            // Listeners get a manager built on the template itself, so any edits they make carry
            // into the merge.
            listener.beforeApplyTemplate(manager, flowTemplate);
        }
        Flow flow = getModelService().getFlow();
        merge(flow, template);
        getModelService().updateFlow(flow);
        CustomControlAction action = new CustomControlAction(CustomControlAction.ACTION_FLOW_LOADFLOWTEMPLATE);
        JSONObject value = new JSONObject();
        value.put("flow", JsonUtil.toJson(flow));
        value.put("validateContents", flowTemplate.getValidateContents());
        action.setValue(value);
        getFlowActionService().sendAction(action);
    }

    private static void merge(Flow flow, Flow template) {
        Map<Integer, Integer> ids = new HashMap<>();
        if (template.getStart() != null) {
            // The template's start and end are mapped onto the existing start and end and not
            // added, so the flow keeps exactly one of each.
            ids.put(template.getStart().getId(), flow.getStart().getId());
            appendParams(flow.getStart(), template.getStart());
        }
        if (template.getEnd() != null) {
            ids.put(template.getEnd().getId(), flow.getEnd().getId());
            appendParams(flow.getEnd(), template.getEnd());
        }
        int maxId = flow.getMaxNodeId();
        for (Action action : template.getActions()) {
            // Node ids and connection ids share one counter. For example, with maxNodeId 5,
            // template actions 2 and 3 and transfers 10 and 11, the map gives 2 to 6, 3 to 7, 10
            // to 8 and 11 to 9, and the new max is 9.
            ids.put(action.getId(), ++maxId);
        }
        Map<Integer, Integer> transferIds = new HashMap<>();
        for (Transfer transfer : template.getTransfers()) {
            transferIds.put(transfer.getId(), ++maxId);
        }
        for (Action action : template.getActions()) {
            action.setId(ids.get(action.getId()));
            // Ids not in the map are kept unchanged.
            action.setBlockNodeId(ids.getOrDefault(action.getBlockNodeId(), action.getBlockNodeId()));
            action.setTransferInList(remap(action.getTransferInList(), transferIds));
            action.setTransferOutList(remap(action.getTransferOutList(), transferIds));
            for (Map<String, ParamDefinition> group : action.getParams().values()) {
                for (ParamDefinition param : group.values()) {
                    // Only node ids made of digits are remapped; references that are not numeric,
                    // or that point to nodes outside the template, are left as they are.
                    if (param.getReferencePath() != null && param.getReferencePath().getNodeId() != null
                            && param.getReferencePath().getNodeId().matches("-?\\d+")) {
                        int refId = param.getReferencePath().getNodeIdAtInt();
                        param.getReferencePath().setNodeId(String.valueOf(ids.getOrDefault(refId, refId)));
                    }
                }
            }
            // The template's own action object is added, after its ids have been rewritten in
            // place.
            flow.getActions().add(action);
        }
        List<Transfer> transfers = new ArrayList<>();
        for (Transfer transfer : template.getTransfers()) {
            transfer.setId(transferIds.get(transfer.getId()));
            transfer.setFromNodeId(ids.getOrDefault(transfer.getFromNodeId(), transfer.getFromNodeId()));
            transfer.setToNodeId(ids.getOrDefault(transfer.getToNodeId(), transfer.getToNodeId()));
            transfers.add(transfer);
        }
        // Written back so that ids handed out later continue after the last one used here.
        flow.setMaxNodeId(maxId);
        flow.appendNewTransfersInFlowDesignMode(transfers);
    }

    private static List<Integer> remap(List<Integer> list, Map<Integer, Integer> ids) {
        List<Integer> result = new ArrayList<>();
        // Ids not in the map stay as they are, and the result is a new list, so the input list is
        // not changed.
        for (Integer id : list) {
            result.add(ids.getOrDefault(id, id));
        }
        return result;
    }

    private static void appendParams(Action target, Action source) {
        for (Map.Entry<String, Map<String, ParamDefinition>> group : source.getParams().entrySet()) {
            Map<String, ParamDefinition> params = target.getParams().computeIfAbsent(group.getKey(), k -> new LinkedHashMap<>());
            for (ParamDefinition param : group.getValue().values()) {
                // putIfAbsent keeps the current node's parameter when names clash, and groups the
                // target lacks are created in insertion order.
                params.putIfAbsent(param.getName(), param);
            }
        }
    }
}
