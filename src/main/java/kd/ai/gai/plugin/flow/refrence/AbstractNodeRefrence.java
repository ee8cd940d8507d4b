/*
 * Resolves which parameters a flow node offers for reference and checks that the references a node
 * uses still point at reachable sources. Callers must inject the node and a ModelService first;
 * the service supplies the flow and the RefrenceParamManager. Output listing and validation both
 * branch on FlowConfigEntityHelper.isPropertyParamMode() between an older property mode and a
 * newer param-definition mode. Each reference is resolved by validateRefrenceParam into one of
 * four statuses, and the appendValidateMsg overloads turn failures into localized lines ending in
 * a newline. The list of referenceable values is cached on first use.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.node.DesignNode;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.helper.FlowConfigEntityHelper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.ai.gai.plugin.flow.model.RefrenceParamManager;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础节点参数支持
 */
public class AbstractNodeRefrence implements INodeRefrence {

    /**
     * Must be set before any validation or lookup of referenceable values, since those read the
     * flow and reference manager from it.
     */
    private ModelService modelService;
    private Node node;
    /**
     * Lazily filled cache of the parameter values this node may reference. setNode does not clear
     * it, so the values belong to whichever node was set when the cache was first filled.
     */
    private List<String> canRefParamValueList;


    /**
     * 获取节点
     *
     * @return Node
     */
    public Node getNode() {
        return node;
    }

    /**
     * 设置节点
     *
     * @param node 节点
     */
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * 获取模型服务
     *
     * @return ModelService
     */
    protected ModelService getModelService() {
        return modelService;
    }

    /**
     * 设置模型服务
     *
     * @param modelService 模型服务
     */
    public void setModelService(ModelService modelService) {
        this.modelService = modelService;
    }

    /**
     * 获取当前节点可以引用的参数值列表
     *
     * @return List<String>
     */
    protected List<String> getFullCanRefrenceParamValueList() {
        // The first call asks the manager for every parameter referenceable by this node's id and
        // keeps only each one's paramValue string. Later calls return the same list, so validating
        // many rows costs one lookup.
        if (canRefParamValueList != null)
            return canRefParamValueList;
        List<RefrenceParam> canRefrenceParamList = getModelService().getRefrenceParamManager().getFullCanRefrenceParamList(this.node.getId());
        canRefParamValueList = new ArrayList<>(canRefrenceParamList.size());
        for (RefrenceParam param : canRefrenceParamList) {
            canRefParamValueList.add(param.getParamValue());
        }
        return canRefParamValueList;
    }

    /**
     * 获取节点的可被引用的出参列表
     *
     * @param config 参数配置
     * @return List<RefrenceParam>
     */
    @Override
    public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
        // When the requesting node is this node and an editing list is supplied, the in-progress
        // definitions are listed instead of the stored ones. This lets a node being edited see its
        // unsaved parameters. In every other case the configured param mode picks between the old
        // and the new listing.
        List<ParamDefinition> editingParamList = config.getEditingParamList();
        if (config.getNodeId() == getNode().getId() && editingParamList != null) {
            List<RefrenceParam> referenceParams = new ArrayList<>(editingParamList.size());
            for (ParamDefinition param : editingParamList) {
                if (param == null || StringUtils.isEmpty(param.getName()))
                    continue;
                RefrenceParam referenceParam = createReferenceParam(param);
                referenceParams.add(referenceParam);
            }
            return referenceParams;
        }
        boolean enablePropertyParamMode = FlowConfigEntityHelper.isPropertyParamMode();
        return enablePropertyParamMode ? getOutParamsOld(config) : getOutParamsNew(config);
    }

    /**
     * 获取节点的出参列表
     *
     * @param config 参数配置
     * @return List<RefrenceParam>
     */
    public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
        // Only a DesignNode carries output definitions here; a null node or any other node type
        // yields an empty list, as does a null output list.
        if (node == null || !(node instanceof DesignNode)) {
            return Collections.emptyList();
        }
        DesignNode designNode = (DesignNode) node;
        List<ParamDefinition> outputParams = designNode.getOutputParams();
        if(outputParams == null){
            return Collections.emptyList();
        }
        List<RefrenceParam> referenceParams = new ArrayList<>(outputParams.size());
        for (ParamDefinition param : outputParams) {
            if (param == null || StringUtils.isEmpty(param.getName()))
                continue;
            RefrenceParam referenceParam = createReferenceParam(param);
            // An optional "group" custom property is copied onto the reference entry as its group;
            // definitions without it keep whatever group RefrenceParam.create set.
            Map<String, String> customProperties = param.getCustomProperties();
            // 自定义参数设置
            if (customProperties != null && customProperties.containsKey("group")) {
                String paramGroup = customProperties.get("group");
                referenceParam.setParamGroup(paramGroup);
            }
            referenceParams.add(referenceParam);
        }
        return referenceParams;
    }

    /**
     * In property-param mode this level offers no outputs at all.
     */
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        return Collections.emptyList();
    }

    /**
     * Array and object definitions get one icon path and all other definitions get another. For
     * arrays, the displayed type is built from the item definition's type, so an array shows its
     * element type. Every other definition shows its type's description.
     */
    protected RefrenceParam createReferenceParam(ParamDefinition paramDefinition) {
        RefrenceParam refParam;
        if (paramDefinition instanceof ArrayParamDefinition || paramDefinition instanceof ObjectParamDefinition)
            refParam = RefrenceParam.create(this.node, paramDefinition.getName(), "/icons/pc/other/xcjly_zk_16_16.png");
        else
            refParam = RefrenceParam.create(this.node, paramDefinition.getName(), "/icons/pc/state/not_passing_13_13.png");
        if (paramDefinition instanceof ArrayParamDefinition)
            refParam.setParamType(GaiFieldTypeInitUtils.buildDisplayedArrayType(((ArrayParamDefinition) paramDefinition).getItemDefinition().getType()));
        else
            refParam.setParamType(paramDefinition.getType().getDesc());
        return refParam;
    }

    /**
     * 验证节点的引用参数的合法性
     *
     * @return 错误信息
     */
    @Override
    public String validateInRefrenceParams() {
        // Only Action nodes carry references to check; any other node passes with an empty
        // message.
        boolean enablePropertyParamMode = FlowConfigEntityHelper.isPropertyParamMode();
        if (node instanceof Action) {
            Action action = (Action) node;
            return enablePropertyParamMode ? getParamValidateMsgOldUniversal(action) : getParamValidateMsgNewUniversal(action);
        }
        return "";
    }

    /**
     * Old mode: each input VarMapper names a source node and variable, and each one is checked in
     * list order. The group name is left empty and the row number comes from the mapper's
     * position.
     */
    protected String getParamValidateMsgOldUniversal(Action action) {
        List<VarMapper> varMapperList = action.getInParamMap();
        if (varMapperList == null || varMapperList.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < varMapperList.size(); i++) {
            VarMapper varMapper = varMapperList.get(i);
            int nodeId = varMapper.getOutNodeId();
            String paramName = varMapper.getOutVarName();
            appendValidateMsg("", nodeId, paramName, sb, i);
        }
        return sb.toString();
    }

    /**
     * New mode returns the input group's messages followed by the output group's messages, both
     * empty when there is nothing to report.
     */
    protected String getParamValidateMsgNewUniversal(Action action) {
        String inValidateMsg = validateGroupParamDefinitions(action, action.getInputParamGroup(), ResManager.loadKDString("输入", "AbstractNodeRefrence_15173730", "ai-gai-plugin"));
        String outValidateMsg = validateGroupParamDefinitions(action, action.getOutputParamGroup(), ResManager.loadKDString("输出", "AbstractNodeRefrence_15173731", "ai-gai-plugin"));
        return inValidateMsg + outValidateMsg;
    }

    /**
     * Only definitions flagged as references are checked, but i counts every definition in the
     * group. Row numbers therefore match the position in the group. For example, references at
     * positions 0 and 2 are reported as rows 1 and 3. The node id is parsed with Integer.parseInt,
     * so a non-numeric id throws NumberFormatException.
     */
    protected String validateGroupParamDefinitions(Action action, String paramGroup, String displayGroupName) {
        List<ParamDefinition> params = action.getParamByGroup(paramGroup);
        if (params == null || params.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            ParamDefinition paramDefinition = params.get(i);
            if (!paramDefinition.isReference())
                continue;

            NodeParamPath referencePath = paramDefinition.getReferencePath();
            int nodeId = Integer.parseInt(referencePath.getNodeId());
            String paramName = referencePath.getOutputParamName();
            appendValidateMsg(displayGroupName, nodeId, paramName, sb, i, referencePath);
        }
        return sb.toString();
    }

    /**
     * Passes a null path, so a PASS result gets no property-path check and adds nothing.
     */
    protected void appendValidateMsg(String displayGroupName, int nodeId, String paramName, StringBuilder sb, int i) {
        appendValidateMsg(displayGroupName, nodeId, paramName, sb, i, null);
    }

    /**
     * Rows are reported 1-based (i + 1). For a deleted node the message shows the raw value built
     * from the node id and parameter name. Otherwise it shows the resolved parameter's value or
     * display name.
     */
    protected void appendValidateMsg(String displayGroupName, int nodeId, String paramName, StringBuilder sb, int i, NodeParamPath referencePath) {
        RefrenceParamValidateResult result = validateRefrenceParam(nodeId, paramName);
        String paramValue = RefrenceParam.getParamValue(nodeId, paramName);
        String paramDisplayName = paramValue;
        // The resolved RefrenceParam is only set when the referenced node exists, so it must not
        // be read for NODE_NOTEXISTS.
        if(result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS){
            paramValue = result.getRefrenceParam().getParamValue();
            paramDisplayName = result.getRefrenceParam().getParamDisplayName();
        }

        switch (result.getStatus()) {
            case NODE_NOTEXISTS:
                sb.append(ResManager.loadKDString("%1$s 第%2$s行的来源(%3$s)对应的节点已被删除。","AbstractNodeRefrence_15173732", "ai-gai-plugin", displayGroupName, i + 1, paramValue));
                sb.append("\n");
                break;
            case PARAM_NOTEXISTS:
                sb.append(ResManager.loadKDString("%1$s 第%2$s行的来源(%3$s)不存在。","AbstractNodeRefrence_15173733", "ai-gai-plugin", displayGroupName, i + 1, paramDisplayName));
                sb.append("\n");
                break;
            case NODE_NOTPARENT:
                sb.append(ResManager.loadKDString("%1$s 第%2$s行的来源(%3$s)对应的节点不是父节点。","AbstractNodeRefrence_15173734", "ai-gai-plugin", displayGroupName, i + 1, paramDisplayName));
                sb.append("\n");
                break;
            // Even when the top-level parameter is reachable, a deeper property path below it may
            // not exist. That check only adds a line when a path was given and produced a message.
            case PASS:
                String validateMsg = validateRefPropertyPath((String refParamDisplayName) -> ResManager.loadKDString("%1$s 第%2$s行的来源(%3$s)不存在", "AbstractNodeRefrence_0", "ai-gai-plugin", displayGroupName, i + 1, refParamDisplayName), referencePath);
                if (referencePath != null && StringUtils.isNotEmpty(validateMsg)){
                    sb.append(validateMsg);
                    sb.append("\n");
                }
                break;
        }
    }

    /**
     * A variant for a single referenced field without a row number. A null path adds nothing, and
     * the node id is read as an int directly from the path.
     */
    protected void appendValidateMsg(String displayName, NodeParamPath referencePath, StringBuilder sb) {
        if(referencePath == null)
            return;
        int nodeId = referencePath.getNodeIdAtInt();
        String paramName = referencePath.getOutputParamName();
        RefrenceParamValidateResult result = validateRefrenceParam(nodeId, paramName);
        String paramValue = RefrenceParam.getParamValue(nodeId, paramName);
        String paramDisplayName = paramValue;
        if(result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS){
            paramValue = result.getRefrenceParam().getParamValue();
            paramDisplayName = result.getRefrenceParam().getParamDisplayName();
        }

        switch (result.getStatus()) {
            case NODE_NOTEXISTS:
                sb.append(ResManager.loadKDString("%1$s 的来源(%2$s)对应的节点已被删除。","AbstractNodeRefrence_1", "ai-gai-plugin", displayName, paramValue));
                sb.append("\n");
                break;
            case PARAM_NOTEXISTS:
                sb.append(ResManager.loadKDString("%1$s 的来源(%2$s)不存在。","AbstractNodeRefrence_2", "ai-gai-plugin", displayName, paramDisplayName));
                sb.append("\n");
                break;
            case NODE_NOTPARENT:
                sb.append(ResManager.loadKDString("%1$s 的来源(%2$s)对应的节点不是父节点。","AbstractNodeRefrence_3", "ai-gai-plugin", displayName, paramDisplayName));
                sb.append("\n");
                break;
            case PASS:
                String validateMsg = validateRefPropertyPath((String refParamName) -> ResManager.loadKDString("%1$s 的来源(%2$s)不存在","AbstractNodeRefrence_4", "ai-gai-plugin", displayName, refParamName), referencePath);
                if (StringUtils.isNotEmpty(validateMsg)){
                    sb.append(validateMsg);
                    sb.append("\n");
                }
                break;
        }
    }

    /**
     * Runs only when the path has a non-empty property path. It reads the referenced action's
     * name, finds the parent parameter definition visible to this node, and resolves the property
     * path against that definition. Any exception, including a failed cast of this node to Action,
     * counts as a missing property. The message then names the referenced node followed by the
     * part of the path's string form from its first dot. An empty string means the path resolved
     * or there was nothing to check.
     */
    private String validateRefPropertyPath(UnaryOperator<String> buildValidateMsg, NodeParamPath referencePath) {
        String refNodeName = "";
        try {
            if (referencePath != null && referencePath.getPropertyPath() != null && !referencePath.getPropertyPath().isEmpty()) {
                Action refAction = getModelService().getFlow().findActionById(referencePath.getNodeIdAtInt());
                refNodeName = refAction.getName();
                Optional<ParamDefinition> refParamDefinition = FlowConfigParamHelper.findParentParamDefinition(getModelService().getFlow(), (Action)getNode(), referencePath.getNodeId(), referencePath.getOutputParamName());
                // 引用节点属性是否存在
                refParamDefinition.ifPresent( paramDefinition -> ParamReferenceHelper.resolveReference("param", paramDefinition, referencePath));
            }
            return "";
        } catch (Exception ex) {
            String refPathString = referencePath.toString();
            String paramDisplayName = refNodeName + refPathString.substring(refPathString.indexOf("."));
            return buildValidateMsg.apply(paramDisplayName);
        }
    }

    /**
     * 验证引用参数是否合法
     *
     * @param refrenceNodeId 引用参数的节点id
     * @param paramName      引用参数的名称
     * @return 校验结果
     */
    protected RefrenceParamValidateResult validateRefrenceParam(int refrenceNodeId, String paramName) {
        // Checks run in a fixed order. A missing node gives NODE_NOTEXISTS. A value in this node's
        // referenceable list gives PASS. If the referenced node has no parameter of that name, the
        // result is PARAM_NOTEXISTS. Otherwise the parameter exists but is not reachable from
        // here, which gives NODE_NOTPARENT.
        RefrenceParamValidateResult result = new RefrenceParamValidateResult();
        Node refrenceNode = null;
        Flow flow = modelService.getFlow();
        boolean bNodeDelete = false;
        if (flow.isExistsNode(refrenceNodeId)) {
            refrenceNode = flow.findNodeById(refrenceNodeId);
            RefrenceParam param = RefrenceParam.create(refrenceNode, paramName);
            result.setRefrenceParam(param);
            result.setRefrenceNode(refrenceNode);
        } else {
            bNodeDelete = true;
        }
        if (bNodeDelete) {
            result.setStatus(RefrenceParamValidateStatus.NODE_NOTEXISTS);
        } else {
            List<String> canRefrenceParamsValue = getFullCanRefrenceParamValueList();
            if (canRefrenceParamsValue.contains(result.getRefrenceParam().getParamValue())) {
                result.setStatus(RefrenceParamValidateStatus.PASS);
            } else if (!isExistsRefParam(result.getRefrenceNode(), result.getRefrenceParam().getParamName())) {
                result.setStatus(RefrenceParamValidateStatus.PARAM_NOTEXISTS);
            } else {
                result.setStatus(RefrenceParamValidateStatus.NODE_NOTPARENT);
            }
        }
        return result;
    }

    /**
     * 判断字段是否存在
     *
     * @param node      节点
     * @param paramName 字段名称
     * @return 是否存在
     */
    private boolean isExistsRefParam(Node node, String paramName) {
        // Casts the node to Action and lists all of its parameters using the full reference config
        // for its id; the name must match exactly, including case.
        List<RefrenceParam> refrenceParams = getModelService().getRefrenceParamManager().getRefrenceParamList((Action) node,
                RefrenceParamManager.getFullRefrenceConfig(node.getId()));
        for (RefrenceParam refParam : refrenceParams) {
            if (refParam.getParamName().equals(paramName))
                return true;
        }
        return false;
    }

    /**
     * 判断当前节点是否为输入节点的子节点
     *
     * @param parentNode 输入的节点
     * @return 是否是当前节点的子节点
     */
    private boolean isChildOfParent(Node parentNode) {
        // Walks every child of the given node in the flow and reports whether this node's id is
        // among them.
        Flow flow = modelService.getFlow();
        List<Node> childNodes = flow.getAllChildNodes(parentNode.getId());
        for (Node childNode : childNodes) {
            if (childNode.getId() == this.node.getId())
                return true;
        }
        return false;
    }


    /**
     * Var列表转为RefrenceParam列表
     *
     * @param node    节点
     * @param varList 参数列表
     * @return 引用参数列表
     */
    protected static List<RefrenceParam> varTransferToParam(Node node, List<Var> varList) {
        // A null list becomes an empty list; null entries and entries without a name are dropped,
        // and the remaining order is kept.
        return varList == null ? Collections.emptyList() : varList.stream()
                .filter(Objects::nonNull)
                .filter(var -> StringUtils.isNotEmpty(var.getName()))
                .map(var -> RefrenceParam.create(node, var.getName()))
                .collect(Collectors.toList());
    }

}
