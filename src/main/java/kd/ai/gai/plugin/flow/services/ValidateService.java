/*
 * Checks a flow being edited in the designer and reports problems to the front end. validateFlow
 * saves the current node's data, then walks the start node, end node, actions and transfers in
 * that order, looking up stored validate info for each. It then runs the loop and batch checks and
 * stops at the first failure, which it shows through a notification and a "nodeValidate" action.
 * The other public methods rebuild the stored information: reference-parameter checks,
 * outgoing-line condition checks, and the batch send of all merged results through
 * FlowActionService.
 */
package kd.ai.gai.plugin.flow.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ArrayBlockAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.common.FrontErrorCode;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParamManager;
import kd.ai.gai.plugin.flow.model.ValidateInfoManager;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * @Description: 流程校验服务
 *
 */
public class ValidateService extends AbstractService {

    private static final String KEY_DESC = "desc";
    private static final String KEY_SERVICE_DESC = "servicedesc";
    private static final String KEY_PROCESS_FLOWSTR = "flow";

    /**
     * 校验流程保存前的前端错误码
     * @param eventArgs 前端事件参数
     * @return true为没有前端错误；false为存在前端错误
     */
    public boolean validateFlowSaveFrontErrors(String eventArgs){
        // The raw event string is only searched for the text "errorCodes", so any occurrence of
        // it, even inside another value, leads into the JSON parsing branch.
        if (eventArgs.contains("errorCodes")){
            StringBuilder sb = new StringBuilder();
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            JSONArray jsonArray = jsonObject.getJSONArray("errorCodes");
            for (int i = 0; i < jsonArray.size(); i++) {
                // Only the first code that parse recognises is used; codes it returns null for are
                // skipped. For example, with [999, 3], if 999 is unknown then the message for 3 is
                // shown and the loop stops.
                FrontErrorCode errorCode = FrontErrorCode.parse(jsonArray.getInteger(i));
                if (errorCode != null) {
                    sb.append(errorCode.getMessage().loadKDString());
                    break;
                }
            }
            IFormView designerView = getFlowEditingContext().getService(ViewService.class).getDesignerView();
            // An empty array, or one with no recognised code, still counts as an error and falls
            // back to the generic OTHER message.
            if (sb.length() > 0) {
                designerView.showErrorNotification(sb.toString());
            }else {
                designerView.showErrorNotification(FrontErrorCode.OTHER.getMessage().loadKDString());
            }
            // Whenever the key is present this returns false, whatever codes were found.
            return false;
        }
        return true;
    }

    /**
     * 校验流程
     * @return true为校验失败；false为校验通过
     */
    public boolean validateFlow() {
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        ViewService viewService = getFlowEditingContext().getService(ViewService.class);
        // The node being edited is saved before any check, because validateAllNodes reads only the
        // stored validate info.
        modelService.saveCurrentNodeData(false);
        // Inverted because validateAllNodes returns true when everything passes, while this method
        // returns true on failure.
        return !validateAllNodes();
    }

    /**
     * 检查所有节点的流程
     * @return true为都校验通过，false为存在校验失败的节点
     */
    private boolean validateAllNodes() {
        // Checks run in a fixed order and return at the first failure, so the user sees exactly
        // one notification. A node or line with no stored info (null) counts as passing, and any
        // status other than the PASS value counts as failing.
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        ViewService viewService = getFlowEditingContext().getService(ViewService.class);
        Flow flow = modelService.getFlow();
        // 检查输入节点的校验
        int nodeId = flow.getStart().getId();
        NodeValidateInfo nodeValidateInfo = modelService.getValidateInfoManager().getNodeValidateInfo(nodeId);
        if (nodeValidateInfo != null && !nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
            showValidateFailedNodeConfig(nodeValidateInfo);
            viewService.getDesignerView().showErrorNotification(ResManager.loadKDString("输入节点的校验未通过。","GaiProcessPlugin_12","ai-gai-plugin"));
            return false;
        }
        // 检查输出节点的校验
        nodeId = flow.getEnd().getId();
        nodeValidateInfo = modelService.getValidateInfoManager().getNodeValidateInfo(nodeId);
        if (nodeValidateInfo != null && !nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
            showValidateFailedNodeConfig(nodeValidateInfo);
            viewService.getDesignerView().showErrorNotification(ResManager.loadKDString("输出节点的校验未通过。","GaiProcessPlugin_13","ai-gai-plugin"));
            return false;
        }
        // 检查所有业务节点的校验
        List<Action> actionList = flow.getActions();
        for (Action action : actionList) {
            nodeId = action.getId();
            nodeValidateInfo = modelService.getValidateInfoManager().getNodeValidateInfo(nodeId);
            if (nodeValidateInfo != null && !nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
                showValidateFailedNodeConfig(nodeValidateInfo);
                viewService.getDesignerView().showErrorNotification(ResManager.loadKDString("存在节点的校验未通过。","GaiProcessPlugin_14","ai-gai-plugin"));
                return false;
            }
        }
        // 检查所有线条的校验
        List<Transfer> transferList = flow.getTransfers();
        // Line ids are looked up through the same getNodeValidateInfo as node ids, so transfer
        // results live in the same store, keyed by id.
        for (Transfer transfer : transferList) {
            nodeId = transfer.getId();
            nodeValidateInfo = modelService.getValidateInfoManager().getNodeValidateInfo(nodeId);
            if (nodeValidateInfo != null && !nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
                showValidateFailedNodeConfig(nodeValidateInfo);
                viewService.getDesignerView().showErrorNotification(ResManager.loadKDString("存在连接线条件的校验未通过。","GaiProcessPlugin_15","ai-gai-plugin"));
                return false;
            }
        }

        //检查循环节点的校验
        if (!checkLoopNodeValidWithFlow(flow, viewService)) return false;
        //检查批量任务节点的输入参数是否配置
        if (!checkBatchNodeInputValidWithFlow(flow, viewService)) return false;

        return true;
    }

    /**
     * 检查任务批量执行节点的输入参数是否完成设置
     * @param flow 整个流程
     * @param viewService 视图服务
    * */
    public boolean checkBatchNodeInputValidWithFlow(Flow flow,ViewService viewService) {
        // Only ParallelAction nodes are examined. A null or empty batch input list fails, and the
        // method returns at the first such node in action order.
        List<Action> actionList = flow.getActions();
        for (Action action : actionList) {
            if (action instanceof ParallelAction){
                ParallelAction parallelAction = (ParallelAction)action;
                //输入参数没有配置，给出提示
                List<?> inputParams = parallelAction.getBatchInputParams();
                if (inputParams != null && !inputParams.isEmpty()) {
                    continue;
                }
                // The node's name is formatted into the message, and the same text goes both into
                // the info and into the notification.
                String validateMessage = ResManager.loadKDString("节点【%s】必须设置输入参数。", "GaiProcessPlugin_1017", "ai-gai-plugin", action.getName());
                NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
                nodeValidateInfo.setNodeId(parallelAction.getId());
                nodeValidateInfo.setShowConfig(true);//是否显示配置页面
                nodeValidateInfo.setValidMessage(validateMessage);
                nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
                // The info built here is sent to the front end but not added to the
                // ValidateInfoManager, so a later sendNodeValidateInfos will not repeat it.
                showValidateFailedNodeConfig(nodeValidateInfo);
                viewService.getDesignerView().showErrorNotification(validateMessage);
                return false;
            }
        }

        return true;
    }
    /**
     * 检查循环节点的校验
     * @param flow 整个流程
     * @param viewService 视图服务
     * @return true为校验通过；false为校验失败
     */
    public boolean checkLoopNodeValidWithFlow(Flow flow,ViewService viewService) {
        // Nothing reassigns this, so the method returns true unless it returns early.
        boolean valid = true;

        List<Action> actionList = flow.getActions();
        // Counts BreakLoop actions by their block node id, meaning the loop that contains them.
        // For example, two BreakLoop nodes inside loop 7 give {7: 2}.
        HashMap<Integer,Integer> loopNodeMap = new HashMap<>();
        for (Action action : actionList) {
            if (action.getNodeType() == ProcessNodeType.BreakLoop) {
                loopNodeMap.put(action.getBlockNodeId(), loopNodeMap.getOrDefault(action.getBlockNodeId(), 0) + 1);
            }
        }
        for (Action action : actionList) {
            if (action.getNodeType() != ProcessNodeType.Loop) {
                continue;
            }
            // The cast relies on every action of type Loop being a LoopAction.
            LoopAction loopAction = (LoopAction)action;
            //没有循环参数和没有终止循环节点，给出提示
            if ((loopAction.getParamByGroup("LOOP_ARR_GROUP") == null || loopAction.getParamByGroup("LOOP_ARR_GROUP").isEmpty())
                    && (loopNodeMap.getOrDefault(loopAction.getId(), 0) == 0)) {
                // Reached only when the loop has neither LOOP_ARR_GROUP parameters nor any
                // BreakLoop inside it. For example, loop 7 with no array but the map {7: 2}
                // passes.
                String validateMessage = ResManager.loadKDString("节点【%s】必须定义循环数组或终止循环节点。", "GaiProcessPlugin_1016", "ai-gai-plugin", action.getName());
                NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
                nodeValidateInfo.setNodeId(loopAction.getId());
                nodeValidateInfo.setShowConfig(true);//是否显示配置页面
                nodeValidateInfo.setValidMessage(validateMessage);
                nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
                showValidateFailedNodeConfig(nodeValidateInfo);
                viewService.getDesignerView().showErrorNotification(validateMessage);
                return false;
            }
        }
        return valid;
    }

    /**
     * 校验节点的引用参数
     * @param nodeId 节点id
     * @param nodeType 节点类型
     * @param includeChildNodes 是否包含下游节点
     */
    public void validateNodeRefrenceParams(int nodeId, ProcessNodeType nodeType, boolean includeChildNodes) {
        // The results are written into the ValidateInfoManager and nothing is sent here;
        // sendNodeValidateInfos must be called afterwards to show them.
        RefrenceParamManager refrenceParamManager = getFlowEditingContext().getService(ModelService.class).getRefrenceParamManager();
        ValidateInfoManager validateInfoManager = getFlowEditingContext().getService(ModelService.class).getValidateInfoManager();
        // For Condition the id is a transfer id, not a node id. That is why the node branch
        // recompiles array blocks and the line branch only looks the transfer up.
        if (nodeType != ProcessNodeType.Condition) {//非线操作，意味着节点的可引用参数发生改变，因此需要重新校验节点引用参数
            //重新编译受影响的逻辑块
            recompileDownstreamArrayBlockActions(nodeId);
            if (includeChildNodes) {
                // With includeChildNodes the check covers the node and everything downstream;
                // without it, only that node's own references are checked.
                List<NodeValidateInfo> nodeRefrenParamValidateInfoList = refrenceParamManager.validateNodesRefrenceParam(nodeId);
                validateInfoManager.addNodeRefrenceParamValidateInfo(nodeRefrenParamValidateInfoList);
            } else {
                List<NodeValidateInfo> validateInfoList = refrenceParamManager.validateOneNodeRefrenceParam(nodeId);
                validateInfoManager.addNodeRefrenceParamValidateInfo(validateInfoList);
            }
        } else {//条件操作，则只校验当前线条的引用参数
            Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
            Transfer transfer = flow.findTransferById(nodeId);
            // The line's own references are always checked, whether or not downstream nodes are
            // included.
            NodeValidateInfo transferRefrenceParamValidateInfo = refrenceParamManager.validateTransferRefrenceParam(transfer);
            validateInfoManager.addNodeRefrenceParamValidateInfo(transferRefrenceParamValidateInfo);
            if (includeChildNodes) {//需要计算所有线条下游的节点
                // Downstream validation starts from the line's target node, so a changed condition
                // can rebuild results for everything after it.
                List<NodeValidateInfo> nodeRefrenParamValidateInfoList = refrenceParamManager.validateNodesRefrenceParam(transfer.getToNodeId());
                validateInfoManager.addNodeRefrenceParamValidateInfo(nodeRefrenParamValidateInfoList);
            }
        }
    }

    /**
     * Returns quietly for ids the flow does not know. Otherwise it first recompiles the
     * ArrayBlockAction that encloses the node, if the node is a block inner node, then every
     * ArrayBlockAction among all child nodes.
     */
    private void recompileDownstreamArrayBlockActions(int nodeId) {
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        if (!flow.isExistsNode(nodeId)) {
            return;
        }
        //重新编译当前节点所在的逻辑块
        Node startNode = flow.findNodeById(nodeId);
        if (startNode != null && startNode.isBlockInnerNode()) {
            Node blockNode = flow.findNodeById(startNode.getBlockNodeId());
            if (blockNode instanceof ArrayBlockAction) {
                ((ArrayBlockAction) blockNode).compileParamReference(flow);
            }
        }
        // Any downstream ArrayBlockAction is recompiled because its parameter references may point
        // at the node that changed.
        List<Node> downstreamNodes = flow.getAllChildNodes(nodeId);
        for (Node node : downstreamNodes) {
            if (node instanceof ArrayBlockAction) {
                ((ArrayBlockAction)node).compileParamReference(flow);
            }
        }
    }

    /**
     * 校验指定节点的引用参数
     * @param nodes 待校验的节点
     */
    public void validateSpecifyNodeRefrenceParams(List<Node> nodes) {
        RefrenceParamManager refrenceParamManager = getFlowEditingContext().getService(ModelService.class).getRefrenceParamManager();
        ValidateInfoManager validateInfoManager = getFlowEditingContext().getService(ModelService.class).getValidateInfoManager();
        // All results go through addNodeRefrenceParamValidateInfo, the same store that
        // sendNodeValidateInfos later merges.
        List<NodeValidateInfo> nodeRefrenParamValidateInfoList = refrenceParamManager.validateSpecifyNodesRefrenceParam(nodes);
        validateInfoManager.addNodeRefrenceParamValidateInfo(nodeRefrenParamValidateInfoList);
    }

    /**
     * 校验所有节点的引用参数
     */
    public void validateAllNodesRefrenceParams() {
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        // The start node is not added; only the actions and the end node are checked. The capacity
        // of 1 is just an initial size, and the list grows as needed.
        List<Node> nodes = new ArrayList<>(1);
        for (Action action : flow.getActions()) {
            nodes.add(action);
        }
        nodes.add(flow.getEnd());
        validateSpecifyNodeRefrenceParams(nodes);
    }

    /**
     * 发送节点的所有校验信息到前端显示
     */
    public void sendNodeValidateInfos() {
        // mergeAllValidateInfos gives one combined list. Each entry becomes its own "nodeValidate"
        // action, and all of them go to the front end in a single sendActionList call.
        List<NodeValidateInfo> validateInfoList = getFlowEditingContext().getService(ModelService.class).getValidateInfoManager().mergeAllValidateInfos();
        List<CustomControlAction> actionList = new ArrayList<>(validateInfoList.size());
        for (NodeValidateInfo nodeValidateInfo : validateInfoList) {
            CustomControlAction action = new CustomControlAction("nodeValidate");
            action.setValue(nodeValidateInfo);
            actionList.add(action);
        }
        getFlowEditingContext().getService(FlowActionService.class).sendActionList(actionList);
    }

    /**
     * 检验节点的出连线条件
     * @param nodeId 节点id
     */
    public void validateNodeOutTransfers(int nodeId) {
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        if (!flow.isExistsNode(nodeId)) {
            return;
        }
        // The existence check above means this lookup refers to a node the flow holds.
        Node fromNode = flow.findNodeById(nodeId);
        //从线图数据中，获取出连接线的数据
        List<Integer> outTranfersIdList = fromNode.getTransferOutList();
        List<Transfer> noConditionTransferList = new ArrayList<>(outTranfersIdList.size());

        //获取所有条件为空的线
        for (int iTransferId : outTranfersIdList) {
            Transfer outTransfer = flow.findTransferById(iTransferId);
            // A line counts as having an empty condition when the condition is null, its rows are
            // null, or its rows list is empty.
            if (outTransfer.getCondition() == null || outTransfer.getCondition().getConditionRows() == null || outTransfer.getCondition().getConditionRows().isEmpty()) {
                noConditionTransferList.add(outTransfer);
            }
        }
        //判断条件为空的线是否合法：只能有一条条件为空的线，或者没有为空的线（条件都不为空）
        int size = noConditionTransferList.size();
        ValidateInfoManager validateInfoManager = getFlowEditingContext().getService(ModelService.class).getValidateInfoManager();
        for (Transfer tmpTransfer : noConditionTransferList) {
            NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
            nodeValidateInfo.setNodeId(tmpTransfer.getId());
            if (size > 1) {
                nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
                nodeValidateInfo.setValidMessage(ResManager.loadKDString("有且只能有一个连接线的条件为空。", "ValidateService_15173746", "ai-gai-plugin"));
            } else {
                nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
                nodeValidateInfo.setValidMessage("");
            }
            validateInfoManager.addNodeValidateInfo(nodeValidateInfo);
        }
    }

    /**
     * Forces showConfig to true even when the caller already set it, then sends this single action
     * at once, rather than batching it like sendNodeValidateInfos.
     */
    private void showValidateFailedNodeConfig(NodeValidateInfo nodeValidateInfo) {
        CustomControlAction action = new CustomControlAction("nodeValidate");
        nodeValidateInfo.setShowConfig(true);
        action.setValue(nodeValidateInfo);
        getFlowEditingContext().getService(FlowActionService.class).sendAction(action);
    }
}
