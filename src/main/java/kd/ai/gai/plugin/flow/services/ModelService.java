/*
 * Keeps the flow being edited in the process designer and the page-cache managers that go with it.
 * getFlow decodes the Base64 "flow" field of the process form once and holds the object in an
 * AtomicReference, so edits are read from memory; updateFlow writes the object back to the field
 * and the reference together. Creating and deleting nodes or transfers, copying nodes and saving
 * all start from getFlow and end in updateFlow. Copying clones the source actions, gives them
 * unused names, remaps references among the copied nodes and clones their cached configuration.
 * Saving assigns an id, runs save listeners, then the platform save, and clears the managers on
 * success.
 */
package kd.ai.gai.plugin.flow.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.condition.ConditionParser;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.util.RecommendNodeUtil;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.NodePropertyDesigner;
import kd.ai.gai.plugin.flow.listener.FlowOperationListenerManager;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowNewNodesListener;
import kd.ai.gai.plugin.flow.listener.IFlowSaveListener;
import kd.ai.gai.plugin.flow.model.CopyNode;
import kd.ai.gai.plugin.flow.model.CurrentNodeInfo;
import kd.ai.gai.plugin.flow.model.DeleteDataManager;
import kd.ai.gai.plugin.flow.model.NodeDataManager;
import kd.ai.gai.plugin.flow.model.RefrenceParamManager;
import kd.ai.gai.plugin.flow.model.ValidateInfoManager;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 模型相关服务
 *
 */
public class ModelService extends AbstractService {

    /**
     * 流程表单id
     */
    private static final String FORMID_PROCESS = "gai_process";

    /**
     * 流程表单数据中流程数据的字段名
     */
    private static final String KEY_PROCESS_FLOWSTR = "flow";

    /**
     * 流程表单的数据模型对象
     */
    private final IDataModel processModel;

    /**
     * 缓存的流程对象
     */
    private final AtomicReference<Flow> atomicFlow = new AtomicReference<>();

    /**
     * 流程设计器（流程编排页面）的缓存
     */
    private final IPageCache cache;


    /**
     * 当前流程中所有节点的数据
     */
    private final NodeDataManager nodeDataManager;

    /**
     * 当前编辑的流程所有引用参数的集合
     */
    private final RefrenceParamManager refrenceParamManager;

    /**
     * 校验信息管理器
     */
    private final ValidateInfoManager validateInfoManager;

    /**
     * 将要删除的关联数据管理器
     */
    private final DeleteDataManager deleteDataManager;

    public IDataModel getProcessModel() {
        return this.processModel;
    }

    /**
     * Decodes only while the reference is null; later calls return the same instance, so changes
     * made to it are seen by every caller before updateFlow persists them. An empty field leaves
     * the reference null, so each call re-reads the field until a flow is set.
     */
    public Flow getFlow() {
        if (this.atomicFlow.get() == null) {
            //让所有的修改都可以通过atomicFlow获得，而不是processModel
            Flow flow = null;
            String sFlow = getProcessModel().getValue(KEY_PROCESS_FLOWSTR).toString();
            if (StringUtils.isNotEmpty(sFlow)) {
                Flow flowWithRecommend = JsonUtil.fromBase64String(sFlow);
                // The decoded flow passes through RecommendNodeUtil.removeRecommendNode before it
                // is cached, so every later edit and write-back through updateFlow starts from
                // that filtered object.
                RecommendNodeUtil.removeRecommendNode(flowWithRecommend);
                flow = flowWithRecommend;
                // The form's "number" field overrides whatever number the encoded flow carries, so
                // the cached flow always follows the form.
                Object number = processModel.getValue("number");
                if (number != null) {
                    flow.setNumber(number.toString());
                }
            }
            this.atomicFlow.set(flow);
        }
        return this.atomicFlow.get();
    }

    public NodeDataManager getNodeDataManager() {
        return this.nodeDataManager;
    }

    public RefrenceParamManager getRefrenceParamManager() {
        return this.refrenceParamManager;
    }

    public ValidateInfoManager getValidateInfoManager() {
        return this.validateInfoManager;
    }

    public DeleteDataManager getDeleteDataManager() {
        return this.deleteDataManager;
    }

    /**
     * The page cache and data model are taken first because the managers are built from them. Node
     * data, validation and deletion managers share this one page cache. The reference-parameter
     * manager receives this service itself.
     */
    public ModelService(IFormView processView) {
        this.cache = processView.getPageCache();
        this.processModel = processView.getModel();


        this.nodeDataManager = new NodeDataManager(this.cache, this.processModel);
        this.refrenceParamManager = new RefrenceParamManager(this);
        this.validateInfoManager = new ValidateInfoManager(this.cache);

        this.deleteDataManager = new DeleteDataManager(this.cache);
    }

    public IPageCache getCache() {
        return this.cache;
    }

    public void setCurrentNodeInfo(CurrentNodeInfo currentNodeInfo) {
        // Stored as JSON under "CurrentNodeInfo"; getCurrentNodeInfo reads this key and
        // saveCurrentNodeData(true) removes it.
        getCache().put("CurrentNodeInfo", JSON.toJSONString(currentNodeInfo));
    }

    public CurrentNodeInfo getCurrentNodeInfo() {
        // Returns null when nothing was stored or the entry was removed.
        String jsonCurrentNodeInfo = getCache().get("CurrentNodeInfo");
        if (StringUtils.isEmpty(jsonCurrentNodeInfo)) {
            return null;
        }
        return JsonUtil.fromJson(jsonCurrentNodeInfo, CurrentNodeInfo.class);
    }

    /**
     * 保存当前编辑的节点数据
     */
    public void saveCurrentNodeData(boolean bRemoveCurrentNode) {

        //获取当前的设计器视图
        IFormView designerView = this.getFlowEditingContext().getService(ViewService.class).getDesignerView();

        // The node property view is flushed only when it exists and its model has loaded data;
        // otherwise nothing is written to the node cache.
        IFormView nodeConfigView = this.getFlowEditingContext().getService(ViewService.class).getNodePropertyView();

        if (nodeConfigView != null && nodeConfigView.getModel().isDataLoaded()) {
            //需要设计器将当前的节点数据保存到node cache
            NodePropertyDesigner nodePropertyDesigner = new NodePropertyDesigner(nodeConfigView);
            nodePropertyDesigner.saveNodeData();
            designerView.sendFormAction(nodeConfigView);
        }


        // The current node entry is removed only after the flush, so passing true ends editing of
        // that node while false keeps it current.
        if (bRemoveCurrentNode) {
            //清理当前节点信息
            this.getCache().remove("CurrentNodeInfo");
        }
    }

    public void updateFlow(Flow flow) {
        // The field and the cached reference are set together; setting only one would let getFlow
        // and the saved form disagree.
        String flowStr = JsonUtil.toBase64String(flow);
        getProcessModel().setValue(KEY_PROCESS_FLOWSTR, flowStr);
        atomicFlow.set(flow);
    }


    //创建折线
    public void newTransfers(List<Transfer> newTransfers) {

        // The emptiness check runs after appendNewTransfersInFlowDesignMode, so an empty list
        // leaves the "flow" field unchanged.
        Flow newFlow = getFlow();
        newFlow.appendNewTransfersInFlowDesignMode(newTransfers);
        if (newTransfers.isEmpty()) {
            return;
        }

        updateFlow(newFlow);
    }

    //创建节点
    public void newNodes(List<Node> newNodes) {

        Flow newFlow = getFlow();

        newFlow.appendNewNodesInFlowDesignMode(newNodes);
        // Listeners get a manager wrapping the cached flow and the same node list, and run before
        // the write-back, so changes they make to the flow go into the encoded string. They are
        // notified even when the list is empty, but an empty list is not written back.
        FlowOperationManager flowOperationManager = new FlowOperationManager(newFlow, FlowEditingContext.get());
        Set<IFlowNewNodesListener> listeners = FlowOperationListenerManager
                .getFlowOperationListener(IFlowNewNodesListener.class);
        listeners.forEach(listener -> listener.afterNewNodes(flowOperationManager, newNodes));

        if (newNodes.isEmpty()) {
            return;
        }

        updateFlow(newFlow);
    }

    public void deleteNodes(List<Integer> nodeIdList, boolean bIsTransfer) {

        Flow flowNew = getFlow();
        // The flag chooses whether the ids name transfers or nodes. The flow is written back and
        // validation entries for the ids are removed in both cases, even for an empty list.
        if (bIsTransfer) {
            flowNew.deleteTransfersInFlowDesignMode(nodeIdList);
        } else {
            flowNew.deleteNodesInFlowDesignMode(nodeIdList);
        }

        //更新流程对象
        updateFlow(flowNew);
        //清除对应的校验信息
        getValidateInfoManager().remove(nodeIdList);
    }

    /**
     * Deletes nodes rather than transfers.
     */
    public void deleteNodes(List<Integer> nodeIdList) {
        deleteNodes(nodeIdList, false);
    }

    /**
     * Deletes transfers by id through the same path, which also clears validation entries for
     * those ids.
     */
    public void deleteTransfers(List<Integer> nodeIdList) {
        deleteNodes(nodeIdList, true);
    }


    public void save() {
        DynamicObject process = getProcessModel().getDataEntity(true);
        OperateOption option = OperateOption.create();
        // The "flowdesignersave" variable, set to "true", travels in the same option object to the
        // save listeners and to the platform save operation.
        option.setVariableValue("flowdesignersave", Boolean.TRUE.toString());

        // 获取业务流程插件操作管理器
        Flow flowSave = getFlow();
        // A new or copied flow takes the id its process is saved under, so the listeners key its
        // references by the process, not by 0 or the source's id.
        if (process.getLong("id") == 0L) {
            process.set("id", ID.genLongId());
        }
        // The id is copied into the flow and written back before listeners run, so they and the
        // saved "flow" field see the final id.
        flowSave.setId(process.getLong("id"));
        updateFlow(flowSave);
        FlowOperationManager flowOperationManager = new FlowOperationManager(process, flowSave, option);
        flowOperationManager.setContext(FlowEditingContext.get());
        Set<IFlowSaveListener> listeners = FlowOperationListenerManager
                .getFlowOperationListener(IFlowSaveListener.class);
        // Listeners run before saveOperate, so anything they change on the process object or
        // option is part of the save.
        listeners.forEach(listener -> listener.beforeFlowSave(flowOperationManager, option));

        OperationResult result = SaveServiceHelper
                .saveOperate("save", FORMID_PROCESS, new DynamicObject[]{process}, option);
        // On failure the summary message and each error or validation message are appended with no
        // separator and shown on the designer view. No manager is cleared, so pending node data
        // stays for another attempt.
        if (!result.isSuccess()) {
            StringBuilder sbMessage = new StringBuilder();
            sbMessage.append(result.getMessage());

            List<IOperateInfo> infoList = result.getAllErrorOrValidateInfo();
            if (infoList != null) {
                for (IOperateInfo operateInfo : infoList) {
                    sbMessage.append(operateInfo.getMessage());
                }
            }

            //提示执行失败
            this.getFlowEditingContext().getService(ViewService.class).getDesignerView()
                    .showErrorNotification(sbMessage.toString());
        } else {
            // Managers are cleared and the model marked unchanged only when the result lists at
            // least one saved key.
            List<Object> pkIds = result.getSuccessPkIds();
            //更新
            if (pkIds != null && !pkIds.isEmpty()) {
                getNodeDataManager().clear();
                getValidateInfoManager().clear();
                getDeleteDataManager().clear();
                getProcessModel().setDataChanged(false);
                //提示保存成功
                this.getFlowEditingContext().getService(ViewService.class).getDesignerView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。",
                                "GaiProcessPlugin_6",
                                "ai-gai-plugin")
                );
            }
        }

    }

    /**
     * Copies run in passes: map every source id to its new id, clone each source node that still
     * exists, then remap references and copy cached config once all clones exist, and finally add
     * the nodes and send their names to the designer. An empty or null list does nothing.
     */
    public void copyNodes(List<CopyNode> copyNodes) {
        if (CollectionUtils.isEmpty(copyNodes)) {
            return;
        }
        List<Node> newNodes = new ArrayList<>(copyNodes.size());
        Map<Integer, Node> copiedNodeMap = new LinkedHashMap<>(copyNodes.size());
        List<Action> actions = getFlow().getActions();
        // Names are collected from the flow's actions into a mutable set that getFinalName grows,
        // so two copies in one batch never receive the same generated name.
        Set<String> allNodeNames = actions.stream()
                .map(Node::getName).collect(Collectors.toSet());
        Map<Integer, Integer> nodeIdMapping = new HashMap<>(copyNodes.size());
        // The id mapping is built from every requested copy before cloning, so a reference between
        // any two copied nodes resolves regardless of list order. Example: copying 3 and 5 as 10
        // and 11 gives {3→10, 5→11}, and a clone of 5 that referred to 3 ends up referring to 10.
        for (CopyNode copyNode : copyNodes) {
            nodeIdMapping.put(copyNode.getSourceNodeId(), copyNode.getId());
        }
        Map<Integer, String> oldNodeNameMapping = new HashMap<>(copyNodes.size());
        Map<Integer, String> newNodeNameMapping = new HashMap<>(copyNodes.size());
        for (CopyNode copyNode : copyNodes) {
            Node node = getFlow().findNodeById(copyNode.getSourceNodeId());
            if (null != node) {
                Node newNode = getNode(copyNode, node, allNodeNames);
                newNodes.add(newNode);
                copiedNodeMap.put(copyNode.getSourceNodeId(), newNode);
                oldNodeNameMapping.put(copyNode.getSourceNodeId(), node.getName());
                newNodeNameMapping.put(copyNode.getSourceNodeId(), newNode.getName());
            }
        }

        // Remapping waits until every clone exists because the name mappings for all copied nodes
        // are needed to rewrite condition display names.
        for (CopyNode copyNode : copyNodes) {
            Integer sourceNodeId = copyNode.getSourceNodeId();
            Node newNode = copiedNodeMap.get(sourceNodeId);
            if (newNode != null) {
                updateCopiedNodeReferences(newNode, nodeIdMapping, oldNodeNameMapping, newNodeNameMapping);
                copyNodeConfigData(copyNode.getSourceNodeId(), copyNode.getId(),
                        newNode.getName(), nodeIdMapping, oldNodeNameMapping, newNodeNameMapping);
            }
        }
        // newNodes runs before the rename actions so the designer already holds the new nodes when
        // their names are sent.
        if (!CollectionUtils.isEmpty(newNodes)) {
            newNodes(newNodes);
            modifyCopyNodeName(newNodes);
        }
    }

    /**
     * 更新复制后节点的引用关系
     * - blockNodeId：如果引用的节点也是本次复制的节点，更新为新节点ID；
     * - 参数引用：如果引用的节点也是本次复制的节点，更新为新节点ID
     *
     * @param newNode        复制后的新节点
     * @param nodeIdMapping  旧节点ID -> 新节点ID 的映射关系
     * @param oldNodeNameMapping 旧节点ID -> 旧节点名称 的映射关系
     * @param newNodeNameMapping 旧节点ID -> 新节点名称 的映射关系
     */
    private static void updateCopiedNodeReferences(Node newNode,
            Map<Integer, Integer> nodeIdMapping,
            Map<Integer, String> oldNodeNameMapping,
            Map<Integer, String> newNodeNameMapping) {
        if (!(newNode instanceof Action)) {
            return;
        }

        Action action = (Action) newNode;
        
        // 1. 处理 blockNodeId 引用（如果引用的节点也在复制范围内）
        int blockNodeId = action.getBlockNodeId();
        // A block id missing from the mapping is left as is, so the copy keeps pointing at the
        // original node.
        if (blockNodeId != -1 && nodeIdMapping.containsKey(blockNodeId)) {
            // 引用的节点也是本次复制的，更新为新节点ID
            action.setBlockNodeId(nodeIdMapping.get(blockNodeId));
        }
        
        // 2. 处理参数引用（如果引用的节点也在复制范围内）
        action.getParams().values().forEach(paramDefinitionMap -> {
            // Every parameter definition in every parameter group is visited.
            paramDefinitionMap.values().forEach(paramDefinition -> {
                remapReferencePath(paramDefinition, nodeIdMapping);
            });
        });

        // Condition actions also carry node references inside their condition JSON, which plain
        // parameter remapping does not reach.
        remapConditionActionReferences(action, nodeIdMapping, oldNodeNameMapping, newNodeNameMapping);
    }

    private static void remapReferencePath(ParamDefinition paramDefinition,
            Map<Integer, Integer> nodeIdMapping) {

        // Definitions with no reference path or a blank node id are skipped; an id outside the
        // mapping is kept. Example: with {5→11}, node id "5" becomes "11".
        final NodeParamPath nodeParamPath = paramDefinition.getReferencePath();
        if (nodeParamPath == null || org.apache.commons.lang3.StringUtils.isBlank(nodeParamPath.getNodeId())) {
            return;
        }
        
        int refNodeId = nodeParamPath.getNodeIdAtInt();
        // 如果引用的节点也是本次复制的，更新引用关系
        if (nodeIdMapping.containsKey(refNodeId)) {
            nodeParamPath.setNodeId(String.valueOf(nodeIdMapping.get(refNodeId)));
        }
    }

    private static void remapConditionActionReferences(Action action,
            Map<Integer, Integer> nodeIdMapping,
            Map<Integer, String> oldNodeNameMapping,
            Map<Integer, String> newNodeNameMapping) {
        if (!(action instanceof ConditionAction)) {
            return;
        }

        ConditionAction conditionAction = (ConditionAction) action;
        String conditionRowJson = conditionAction.getConditionRowJson();
        if (StringUtils.isBlank(conditionRowJson)) {
            return;
        }

        // The JSON text and the parsed conditions are both replaced so they stay consistent. One
        // catch covers every step, so an exception from any of them stops the remaining steps.
        try {
            JSONArray conditionArray = JSONArray.parseArray(conditionRowJson);
            remapConditionJsonReferences(conditionArray, nodeIdMapping, oldNodeNameMapping, newNodeNameMapping);
            String updatedJson = conditionArray.toJSONString();

            conditionAction.setConditionRowJson(updatedJson);
            conditionAction.setConditions(ConditionParser.parseArray(updatedJson));

            Map<String, ParamDefinition> inputParams = action.getParams().get(action.getInputParamGroup());
            if (inputParams != null) {
                // Element i of the condition array corresponds to input parameter "case_i"; only
                // constant parameters get the element's JSON text, e.g. element 0 is written into
                // case_0.
                for (int i = 0; i < conditionArray.size(); i++) {
                    String paramName = "case_" + i;
                    ParamDefinition paramDef = inputParams.get(paramName);
                    if (paramDef != null && paramDef.isConstant()) {
                        paramDef.setConstantValue(conditionArray.getString(i));
                    }
                }
            }
        } catch (Exception ignore) {
            // 条件对象若暂不可解析，保持原值，避免复制时因解析失败中断流程
        }
    }

    private static void remapConditionJsonReferences(Object jsonNode,
            Map<Integer, Integer> nodeIdMapping,
            Map<Integer, String> oldNodeNameMapping,
            Map<Integer, String> newNodeNameMapping) {
        // Arrays are walked element by element. Objects get their two path fields remapped and
        // then every nested array or object is walked. Scalars are ignored.
        if (jsonNode instanceof JSONArray) {
            JSONArray array = (JSONArray) jsonNode;
            for (int i = 0; i < array.size(); i++) {
                remapConditionJsonReferences(array.get(i), nodeIdMapping, oldNodeNameMapping, newNodeNameMapping);
            }
            return;
        }

        if (!(jsonNode instanceof JSONObject)) {
            return;
        }

        JSONObject jsonObject = (JSONObject) jsonNode;

        remapConditionPathField(jsonObject, "paramPath", "paramName", nodeIdMapping, oldNodeNameMapping,
                newNodeNameMapping);
        remapConditionPathField(jsonObject, "expectedPath", "expectedName", nodeIdMapping, oldNodeNameMapping,
                newNodeNameMapping);

        for (Object value : jsonObject.values()) {
            if (value instanceof JSONArray || value instanceof JSONObject) {
                remapConditionJsonReferences(value, nodeIdMapping, oldNodeNameMapping, newNodeNameMapping);
            }
        }
    }

    private static void remapConditionPathField(JSONObject jsonObject,
            String pathFieldName,
            String displayNameFieldName,
            Map<Integer, Integer> nodeIdMapping,
            Map<Integer, String> oldNodeNameMapping,
            Map<Integer, String> newNodeNameMapping) {
        String path = jsonObject.getString(pathFieldName);
        if (StringUtils.isBlank(path)) {
            return;
        }

        try {
            // Paths have the form node id, dot, remainder. The split is at the first dot, which
            // must be neither the first nor the last character. Example: with {5→11},
            // "5.output.text" becomes "11.output.text" and the display name is then updated. "abc"
            // or "x.y" stays unchanged.
            int splitIndex = path.indexOf('.');
            if (splitIndex <= 0 || splitIndex >= path.length() - 1) {
                return;
            }

            String oldNodeIdStr = path.substring(0, splitIndex);
            String suffix = path.substring(splitIndex + 1);
            int oldNodeId = Integer.parseInt(oldNodeIdStr);
            if (!nodeIdMapping.containsKey(oldNodeId)) {
                return;
            }

            String newPath = nodeIdMapping.get(oldNodeId) + "." + suffix;
            jsonObject.put(pathFieldName, newPath);
            remapConditionDisplayName(jsonObject, displayNameFieldName, oldNodeId, oldNodeNameMapping,
                    newNodeNameMapping);
        } catch (NumberFormatException ignore) {
            // 非法路径保持原值，避免复制流程因字段异常而失败
        }
    }

    private static void remapConditionDisplayName(JSONObject jsonObject,
            String displayNameFieldName,
            int oldNodeId,
            Map<Integer, String> oldNodeNameMapping,
            Map<Integer, String> newNodeNameMapping) {
        // The display name is rewritten only when it equals the old node name or begins with the
        // old name plus a dot. With old "LLM_1" and new "LLM_2", "LLM_1.result" becomes
        // "LLM_2.result", while "LLM_10.result" is untouched because the dot is part of the test.
        String displayName = jsonObject.getString(displayNameFieldName);
        if (StringUtils.isBlank(displayName)) {
            return;
        }

        String oldNodeName = oldNodeNameMapping.get(oldNodeId);
        String newNodeName = newNodeNameMapping.get(oldNodeId);
        if (StringUtils.isBlank(oldNodeName) || StringUtils.isBlank(newNodeName)) {
            return;
        }

        if (displayName.startsWith(oldNodeName + ".")) {
            jsonObject.put(displayNameFieldName, newNodeName + displayName.substring(oldNodeName.length()));
        } else if (displayName.equals(oldNodeName)) {
            jsonObject.put(displayNameFieldName, newNodeName);
        }
    }

    /**
     * Field names in a node's cached data entity that may hold condition JSON; each one goes
     * through the same reference walk as condition actions.
     */
    private static final String[] CONDITION_JSON_KEYS = new String[]{
            "condition",
            "condition_tag",
            "tempcondition",
            "tempcondition_tag"
    };

    private void copyNodeConfigData(int sourceNodeId, int newNodeId, String newNodeName,
            Map<Integer, Integer> nodeIdMapping,
            Map<Integer, String> oldNodeNameMapping,
            Map<Integer, String> newNodeNameMapping) {
        // Nothing is copied when the source has no cached config. The new entry gets the new id.
        // The deserialized entity gets the new name and remapped conditions and is encoded again.
        // getData is passed across as returned by the source.
        NodeConfigData sourceCache = getNodeDataManager().get(sourceNodeId);
        if (sourceCache == null) {
            return;
        }
        NodeConfigData newCache = new NodeConfigData();
        newCache.setNodeId(newNodeId);
        if (StringUtils.isNotEmpty(sourceCache.getDataEntity())) {
            DynamicObject dataEntity = sourceCache.deSerializeDataEntity();
            dataEntity.set("name", newNodeName);
            remapConditionCacheDataEntity(dataEntity, nodeIdMapping, oldNodeNameMapping, newNodeNameMapping);
            newCache.setDataEntityToBase64(dataEntity);
        }
        newCache.setData(sourceCache.getData());
        getNodeDataManager().add(newCache);
    }

    private static void remapConditionCacheDataEntity(DynamicObject dataEntity,
            Map<Integer, Integer> nodeIdMapping,
            Map<Integer, String> oldNodeNameMapping,
            Map<Integer, String> newNodeNameMapping) {
        if (dataEntity == null) {
            return;
        }

        for (String key : CONDITION_JSON_KEYS) {
            Object value;
            // Any exception while reading a key skips just that key, so the entity is still copied
            // when some of these fields cannot be read.
            try {
                value = dataEntity.get(key);
            } catch (Exception ignore) {
                continue;
            }

            // Only non-empty strings are parsed. Malformed JSON leaves the stored value as it was.
            if (!(value instanceof String) || StringUtils.isEmpty((String) value)) {
                continue;
            }

            try {
                JSONArray conditionArray = JSONArray.parseArray((String) value);
                remapConditionJsonReferences(conditionArray, nodeIdMapping, oldNodeNameMapping, newNodeNameMapping);
                dataEntity.set(key, conditionArray.toJSONString());
            } catch (Exception ignore) {
                // ignore malformed json cache
            }
        }
    }


    private void modifyCopyNodeName(List<Node> newNodes) {
        for (Node newNode : newNodes) {
            // One "modifyName" action per copy carries its id and generated name to the designer
            // through FlowActionService.
            CustomControlAction action = new CustomControlAction("modifyName");
            JSONObject jsonValue = new JSONObject();
            jsonValue.put("nodeId", newNode.getId());
            jsonValue.put("nodeName", newNode.getName());
            action.setValue(jsonValue);
            FlowEditingContext.get().getService(FlowActionService.class).sendAction(action);
        }
    }

    private static Node getNode(CopyNode copyNode, Node node,
            Set<String> allNodeNames) {
        // The clone is a JSON round trip of the source, which is cast to Action. Its id and
        // transfer lists come from the CopyNode. Start-loop and start-parallel copies keep the
        // source name and are not added to the name set. Every other copy gets a generated name.
        String nodeJson = JsonUtil.actionToJson((Action) node);
        Action newNode = JsonUtil.fromJson(nodeJson, Action.class);
        newNode.setId(copyNode.getId());
        if (isBlockStartNode(node)) {
            newNode.setName(node.getName());
        } else {
            String newNodeName = generateCopyNodeName(node.getName(), allNodeNames);
            newNode.setName(newNodeName);
        }
        newNode.setTransferInList(copyNode.getTransferInList());
        newNode.setTransferOutList(copyNode.getTransferOutList());
        return newNode;
    }

    private static boolean isBlockStartNode(Node node) {
        ProcessNodeType nodeType = node.getNodeType();
        return ProcessNodeType.StartLoop == nodeType || ProcessNodeType.StartParallel == nodeType;
    }

    private static String generateCopyNodeName(String name, Set<String> allNodeNames) {
        if (StringUtils.isEmpty(name)) {
            return name;
        }

        // Trailing digits are split from the prefix. "LLM_3" gives prefix "LLM_" and 3, so the
        // name tried is "LLM_4". "Node9" tries "Node_10". A name without digits tries suffix 1,
        // e.g. "LLM" → "LLM_1". An empty or null name is returned unchanged.
        Pattern pattern = Pattern.compile("^(.*?)(\\d+)$");
        Matcher matcher = pattern.matcher(name);

        String prefix;
        String digits;

        if (matcher.find()) {
            prefix = matcher.group(1);
            digits = matcher.group(2);
        } else {
            prefix = name;
            digits = null;
        }
        if (null == digits) {
            return getFinalName(name, 1, allNodeNames);
        } else {
            return getFinalName(prefix, Integer.parseInt(digits) + 1, allNodeNames);
        }
    }

    private static String getFinalName(String prefix, int digits, Set<String> allNodeNames) {
        // An underscore is appended when the prefix lacks one. The suffix is then raised until the
        // name is unused and the result recorded. Example: with "LLM_1" and "LLM_2" taken, prefix
        // "LLM" returns "LLM_3".
        if (!isLastCharUnderline(prefix)) {
            prefix = prefix + "_";
        }
        String finalName = prefix + digits;
        if (allNodeNames.contains(prefix + digits)) {
            digits = digits + 1;
            finalName = getFinalName(prefix, digits, allNodeNames);
        }
        allNodeNames.add(finalName);
        return finalName;
    }

    public static boolean isLastCharUnderline(String value) {
        // True only for a non-empty string whose last character is an underscore; null or empty
        // gives false.
        if (value == null || value.isEmpty()) {
            return false;
        }
        return value.matches(".*_$");
    }

}
