/*
 * Gathers the parameters that a flow node or transfer may reference, and checks that each node's
 * own references still resolve. To gather, it walks the flow from the target and collects process
 * nodes in a fixed order. Depending on the config, that order can include the node itself, its
 * block's inner nodes, the nodes upstream of it and the nodes before its enclosing block. It then
 * asks a per-type handler for each node's output parameters and filters them. To validate, it
 * builds the same kind of handler per node, or a TransferRefrence per outgoing transfer, and wraps
 * the returned message in a pass or error record. Every handler gets the shared ModelService and
 * its node before any call on it.
 */
package kd.ai.gai.plugin.flow.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.refrence.AbstractBatchNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.AbstractNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.AskUserNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.CodeNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.ConditionNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.CusOptionNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.LLMNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.LoopNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.MessageNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.ParallelNodeReference;
import kd.ai.gai.plugin.flow.refrence.QueryEntityNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.QuestionRewriteNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.RepoNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.RepoReplyNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.SetSessionNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.SetVariableNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.StartNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.ToolNodeReference;
import kd.ai.gai.plugin.flow.refrence.TransferRefrence;
import kd.ai.gai.plugin.flow.refrence.VisionNodeRefrence;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;

//数据引用参数管理
public class RefrenceParamManager {

    /**
     * Supplies the Flow read at the start of each public call and is handed to every handler, so
     * results reflect whatever flow it holds at call time.
     */
    private ModelService modelService;

    public RefrenceParamManager(ModelService modelService) {
        this.modelService = modelService;
    }

    //完整引用配置：包含自身节点、块内节点及对话历史
    public static RefrenceDataConfig getFullRefrenceConfig(int nodeId) {
        // The self-node and block-inner-node flags are read by getCanRefrenceParamList, while the
        // chat-history flag is only passed through to each handler's getOutRefrenceParams.
        RefrenceDataConfig config = new RefrenceDataConfig();
        config.setNodeId(nodeId);
        config.setIncludeSelfNode(true);
        config.setNeedBlockInnerNode(true);
        config.setAddChatHistory(true);
        return config;
    }

    /**
     * 获取节点完整的可引用节点参数列表
     *
     * @param nodeId
     * @return
     */
    public List<RefrenceParam> getFullCanRefrenceParamList(int nodeId) {
        return getCanRefrenceParamList(nodeId, getFullRefrenceConfig(nodeId));
    }

    /**
     * 获取节点可引用的参数列表
     *
     * @param nodeId
     * @param config
     * @return
     */
    public List<RefrenceParam> getCanRefrenceParamList(int nodeId, RefrenceDataConfig config) {

        List<RefrenceParam> refrenceParamList = new ArrayList<>(10);
        Flow flow = this.modelService.getFlow();

        // The given or newly created config is changed in place (node id, block id), so a caller's
        // config object keeps these values after the call.
        if (config == null) {
            config = new RefrenceDataConfig();
            config.setNodeId(nodeId);

        }
        config.setNodeId(nodeId);
        List<ProcessNode> upNodesList = new ArrayList<>(8);
        int blockNodeId;
        // A transfer id is swapped for its source node id, and the walk starts there passing true,
        // while the action branch passes false and adds the node itself only on request; the self
        // and inner-block flags are not consulted here.
        if (flow.isExistsTransfer(nodeId)) {
            Transfer transfer = flow.findTransferById(nodeId);//找到箭头对象
            nodeId = transfer.getFromNodeId();
            //获取所处块的节点id
            blockNodeId = flow.getBlockNodeIdByActionId(nodeId);
            config.setBlockNodeId(blockNodeId);
            List<ProcessNode> processNodes = flow.allUpProcessNodes(nodeId, true);
            upNodesList.addAll(processNodes);
        } else {
            // For an action the list is built as: the action itself (if includeSelfNode), then its
            // inner nodes reversed (loop or parallel blocks only, if needBlockInnerNode), then
            // upstream nodes unless onlyNeedBlockInnerNode; this order becomes the order of the
            // returned parameters.
            Action action = flow.findActionById(nodeId);
            blockNodeId = action.getBlockNodeId();
            config.setBlockNodeId(blockNodeId);
            //包含自身的引用节点参数
            if (config.isIncludeSelfNode()) {
                upNodesList.add(ProcessNode.parse(action));
            }
            if (config.isNeedBlockInnerNode() && (action.isLoopBlockNode() || action.isParallelBlockNode())) {
                List<ProcessNode> objList = flow.allBlockInnerProcessNodes(action.getId());
                Collections.reverse(objList);//反转块内节点顺序
                upNodesList.addAll(objList);
            }
            //带流程块内节点了，不需要再检测外部节点
            if (!config.isOnlyNeedBlockInnerNode()) {
                List<ProcessNode> processNodes = flow.allUpProcessNodes(nodeId, false);

                upNodesList.addAll(processNodes);
            }
        }

        // -1 means the node sits in no block; otherwise the nodes before the block node are
        // appended so that nodes inside a loop or parallel block can reference them, and this runs
        // even when onlyNeedBlockInnerNode is set.
        if (blockNodeId != -1) {
            //向上取块节点前的节点
            List<ProcessNode> objList = flow.allUpProcessNodes(blockNodeId, true);
            upNodesList.addAll(objList);
        }

        // The start node's parameters are held aside and appended after every other node's,
        // wherever the walk met the start node; if it is met more than once, only the last list is
        // kept.
        List<RefrenceParam> startNodeRefrenceParam = new ArrayList<>(0);
        for (ProcessNode processNode : upNodesList) {

            Node node = flow.findNodeById(processNode.getNodeId());
            // Condition nodes never contribute outputs here, although the handler table maps them
            // so that validation can still check them.
            if(node.getNodeType() == ProcessNodeType.ConditionNode){
                continue;
            }
            //判断是否限制了节点类型，用于只取对应节点类型的参数
            List<ProcessNodeType> onlyNodeType = config.getOnlyNodeTypeList();
            // A null or empty type list means no filter, but for the id set only null means no
            // filter: an empty set excludes every node.
            if (onlyNodeType != null && !onlyNodeType.isEmpty()) {
                if (!onlyNodeType.contains(node.getNodeType())) {
                    continue;
                }
            }
            //判断是否限制了只取指定nodeId节点的参数
            Set<Integer> onlyNodeIdList = config.getOnlyNodeIdList();
            if (onlyNodeIdList != null) {
                if (!onlyNodeIdList.contains(processNode.getNodeId())) {
                    continue;
                }
            }

            // A fresh handler per node; the model service and node must be set before
            // getOutRefrenceParams is called.
            AbstractNodeRefrence abstractNodeRefrence = getNodeRefrenceInstance(node);
            abstractNodeRefrence.setModelService(this.modelService);
            abstractNodeRefrence.setNode(node);
            List<RefrenceParam> nodeRefrenceParam = abstractNodeRefrence.getOutRefrenceParams(config);

            List<String> onlyParamType = config.getOnlyParamTypeList();
            if (onlyParamType != null && !onlyParamType.isEmpty()) {
                // removeIf changes the handler's returned list in place, so that list must be
                // modifiable.
                nodeRefrenceParam.removeIf(param -> !onlyParamType.contains(param.getParamType()));
            }
            if(node.getId() == flow.getStart().getId()){
                startNodeRefrenceParam = nodeRefrenceParam;
            }
            else {
                refrenceParamList.addAll(nodeRefrenceParam);
            }
        }
        if(!startNodeRefrenceParam.isEmpty()){
            refrenceParamList.addAll(startNodeRefrenceParam);
        }

        return refrenceParamList;

    }

    /**
     * 验证一个节点的引用参数有效性，如果引用的数据不存在则视为无效
     *
     * @param node
     */
    private NodeValidateInfo validateOneNodeRefrenceParam(Node node) {
        // Set up the same way as for gathering, but asks the handler to validate the node's
        // incoming references instead of listing its outputs.
        AbstractNodeRefrence abstractNodeRefrence = getNodeRefrenceInstance(node);
        abstractNodeRefrence.setModelService(this.modelService);
        abstractNodeRefrence.setNode(node);
        String sValidateMessage = abstractNodeRefrence.validateInRefrenceParams();
        return createNodeValidateInfo(node.getId(), sValidateMessage);
    }

    private NodeValidateInfo createNodeValidateInfo(int nodeId, String sValidMessage) {
        // A null or empty message gives PASS with an empty message; any text gives ERROR carrying
        // that text, so each checked node or transfer yields exactly one record.
        if (!StringUtils.isEmpty(sValidMessage)) {
            NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
            nodeValidateInfo.setNodeId(nodeId);
            nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            nodeValidateInfo.setValidMessage(sValidMessage);
            return nodeValidateInfo;
        } else {
            NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
            nodeValidateInfo.setNodeId(nodeId);
            nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
            nodeValidateInfo.setValidMessage("");
            return nodeValidateInfo;
        }

    }

    /**
     * 验证指定节点的引用参数
     *
     * @param nodeId
     */
    public List<NodeValidateInfo> validateOneNodeRefrenceParam(int nodeId) {
        Flow flow = this.modelService.getFlow();
        // An unknown id yields Collections.emptyList(), which is immutable; callers wanting to add
        // to it must copy it first.
        if (!flow.isExistsNode(nodeId)) {
            return Collections.emptyList();
        }
        Node node = flow.findNodeById(nodeId);
        List<NodeValidateInfo> validateInfoList = new ArrayList<>(1);
        NodeValidateInfo nodeValidateInfo = validateOneNodeRefrenceParam(node);
        validateInfoList.add(nodeValidateInfo);
        //自身是起始节点，需要验证与其连接的箭头节点参数是否正确
        List<Integer> outTransferIdList = node.getTransferOutList();
        if (outTransferIdList != null && !outTransferIdList.isEmpty()) {

            for (Integer transferId : outTransferIdList) {
                if (!flow.isExistsTransfer(transferId)) {
                    continue;
                }
                Transfer transfer = flow.findTransferById(transferId);
                NodeValidateInfo transferValidateInfo = validateTransferRefrenceParam(transfer);
                validateInfoList.add(transferValidateInfo);
            }
        }

        // Recurses through this public method for each inner node, so nested blocks are walked to
        // any depth and the inner nodes' outgoing transfers are checked as well.
        if (node.isLoopBlockNode() || node.isParallelBlockNode()) {
            List<ProcessNode> innerNodes = flow.allBlockInnerProcessNodes(node.getId());
            innerNodes.forEach(innerNode -> validateInfoList.addAll(validateOneNodeRefrenceParam(innerNode.getNodeId())));
        }

        return validateInfoList;

    }

    /**
     * 验证节点及子节点的引用参数
     *
     * @param parentNodeId
     */
    public List<NodeValidateInfo> validateNodesRefrenceParam(int parentNodeId) {
        Flow flow = this.modelService.getFlow();
        if (!flow.isExistsNode(parentNodeId)) {
            return Collections.emptyList();
        }
        Node parentNode = flow.findNodeById(parentNodeId);
        // The parent is put at index 0 so its records come first, which requires getAllChildNodes
        // to return a modifiable list.
        List<Node> childNodes = flow.getAllChildNodes(parentNodeId);
        childNodes.add(0, parentNode);
        return validateSpecifyNodesRefrenceParam(childNodes);
    }

    public List<NodeValidateInfo> validateSpecifyNodesRefrenceParam(List<Node> nodes) {
        // Sized by node count only; each node may add several records (its transfers and any block
        // inner nodes).
        List<NodeValidateInfo> validateInfoList = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            List<NodeValidateInfo> list = validateOneNodeRefrenceParam(node.getId());
            validateInfoList.addAll(list);
        }
        return validateInfoList;
    }

    /**
     * 验证箭头引用的参数
     * @param transfer
     */
    public NodeValidateInfo validateTransferRefrenceParam(Transfer transfer) {
        // Transfers are not typed nodes, so their handler is built directly instead of through the
        // type table.
        TransferRefrence transferRefrence = new TransferRefrence();
        transferRefrence.setModelService(this.modelService);
        transferRefrence.setTransfer(transfer);
        String sValidateMessage = transferRefrence.validateInRefrenceParams();
        return createNodeValidateInfo(transfer.getId(), sValidateMessage);
    }

    /**
     * Holds handler class names rather than instances, keyed by node type; CusOption and
     * PresetOption share the same handler class.
     */
    private static final Map<ProcessNodeType, String> nodeRefrenceMap = new EnumMap<>(ProcessNodeType.class);

    static {
        //节点类型与引用处理类的对应关系
        nodeRefrenceMap.put(ProcessNodeType.Start, StartNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Llm, LLMNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.CusOption, CusOptionNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Message, MessageNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.PresetOption, CusOptionNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.AskUser, AskUserNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Repo, RepoNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.RepoReply, RepoReplyNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Loop, LoopNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.SetVariable, SetVariableNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Code, CodeNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Parallel, ParallelNodeReference.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Tool, ToolNodeReference.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Vision, VisionNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.QuestionRewrite, QuestionRewriteNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.QueryEntity, QueryEntityNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.ConditionNode, ConditionNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.SetSessionVariable, SetSessionNodeRefrence.class.getName());
    }

    private static AbstractNodeRefrence getNodeRefrenceInstance(Node node) {
        ProcessNodeType nodeType = node.getNodeType();
        String className = nodeRefrenceMap.get(nodeType);
        // Registered types get a new handler created by class name through TypesContainer on every
        // call; unregistered BatchAction nodes fall back to the batch base handler, and all others
        // to the plain base handler.
        if (className != null) {
            return (AbstractNodeRefrence) TypesContainer.createInstance(className);
        }
        if (node instanceof BatchAction) {
            return new AbstractBatchNodeRefrence();//未登记的批量节点使用批量节点父类处理
        }
        return new AbstractNodeRefrence();
    }


    /**
     * 获取节点出参
     *
     * @param action
     * @param config
     * @return
     */
    public List<RefrenceParam> getRefrenceParamList(Action action, RefrenceDataConfig config) {

        // Unlike getCanRefrenceParamList, there is no upstream walk and no filtering: only this
        // action's own outputs, with the config passed through unchanged.
        AbstractNodeRefrence abstractNodeRefrence = getNodeRefrenceInstance(action);
        abstractNodeRefrence.setModelService(this.modelService);
        abstractNodeRefrence.setNode(action);
        return abstractNodeRefrence.getOutRefrenceParams(config);
    }

}
