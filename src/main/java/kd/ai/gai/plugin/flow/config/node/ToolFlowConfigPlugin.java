/*
 * Drives the configuration panel of a tool node in a flow designer. The user picks a tool
 * operation in a modal selector. The plugin then fills the input and output parameter trees, sets
 * the node name and icon, and stores a JSON summary of the choice in the "apiinfo" field. initData
 * rebuilds the panel from the ToolAction already held in the flow, and saveDataToFlow copies the
 * apiinfo fields back onto that action. The apiinfo string is the state these paths share:
 * afterSelectToolCallback writes it, click and saveDataToFlow read it, and propertyChanged empties
 * it when the tool field is cleared.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.tool.ParamDefinitionWrapper;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.service.tool.ToolProvider;
import kd.ai.gai.core.service.tool.ToolProviderImpl;
import kd.ai.gai.flow.misc.Pair;
import kd.ai.gai.plugin.flow.config.AbstractFlowBatchConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Panel plugin for one ToolAction node; the batch and parameter-tree handling comes from the base
 * class, and this class adds tool selection and the column-locking rules.
 */
public class ToolFlowConfigPlugin extends AbstractFlowBatchConfigPlugin<ToolAction> {

    /**
     * Key of the text field that shows the chosen operation name, or the tool name when there is
     * none; clicking it opens the selector and emptying it resets the node.
     */
    private static final String KEY_BASEDATA_TOOL = "basedata_tool";
    /**
     * Key of the label whose click opens the selected tool's own detail or edit page.
     */
    private static final String KEY_LABEL_DETAIL = "labeldetail";
    /**
     * Turns a tool id plus an operation id into a Pair of ToolDefinition and ToolOperation; used
     * both when the panel loads and after a new selection.
     */
    private ToolProvider toolProvider = new ToolProviderImpl();

    @Override
    public void registerListener(EventObject e) {
        // The base listeners must stay registered, because click below calls super.click first.
        super.registerListener(e);
        // Without these registrations, click would never receive events from the tool field or the
        // detail label.
        TextEdit textEdit = this.getControl(KEY_BASEDATA_TOOL);
        textEdit.addClickListener(this);
        Button label = this.getView().getControl(KEY_LABEL_DETAIL);
        label.addClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        String key = control.getKey();
        // Tool field click: build the preselection list from the current apiinfo so the selector
        // can show what is already chosen.
        if (key.equalsIgnoreCase(KEY_BASEDATA_TOOL)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("gai_tool_select_custom");
            JSONArray selected_tool = new JSONArray();
            // Entries are keyed by toolId; a repeated toolId would have its "operations" joined by
            // a comma, e.g. "a" then "b" gives "a,b".
            Map<String, JSONObject> maps = new HashMap<>(16);
            String apiInfo = (String) this.getModel().getValue("apiinfo");
            if (apiInfo != null && apiInfo.length() > 0) {
                JSONObject jsonObject = JSONObject.parseObject(apiInfo);
                String toolId = jsonObject.getString("toolId");
                if (maps.get(toolId) == null) {
                    maps.put(toolId, jsonObject);
                } else {
                    String operationId = jsonObject.getString("operations");
                    JSONObject json = maps.get(toolId);
                    String operationIds = json.getString("operations");
                    json.put("operations", String.format("%s,%s", operationIds, operationId));
                    maps.put(toolId, json);
                }
            }
            Set<Entry<String, JSONObject>> entries = maps.entrySet();
            for (Iterator<Entry<String, JSONObject>> iterator = entries.iterator(); iterator.hasNext(); ) {
                Entry<String, JSONObject> entry = iterator.next();
                selected_tool.add(entry.getValue());
            }
            // The selector reads the preselection and the process flag from these custom params.
            formShowParameter.setCustomParam("selected_tool_config", selected_tool);
            formShowParameter.setCustomParam("is_process", true);
            // The "toolSelect" action id is what closedCallBack matches to route the selector's
            // result.
            formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "toolSelect"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        } else if (key.equalsIgnoreCase(KEY_LABEL_DETAIL)) {
            String apiInfo = (String) this.getModel().getValue("apiinfo");
            if (apiInfo != null && apiInfo.length() > 0) {
                JSONObject jsonObject = JSONObject.parseObject(apiInfo);
                String toolIdStr = jsonObject.getString("toolId");
                // apiinfo must carry a numeric toolId, since Long.parseLong throws
                // NumberFormatException otherwise.
                QFilter qFilter = new QFilter("id", "=", Long.parseLong(toolIdStr));
                QFilter[] qFilters = new QFilter[]{qFilter};
                String selectFields = "id,name,source";
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_tool", selectFields, qFilters);
                long toolId = Long.parseLong(toolIdStr);
                // The result of queryOne is used directly, so the tool row has to exist for the
                // stored id.
                String source = dynamicObject.getString("source");
                String toolName = dynamicObject.getString("name");
                // Tools whose source equals the KINGDEE source open gai_tool_detail in a new tab
                // with the tool name as caption; every other source opens gai_tool_edit.
                if (!StringUtils.isEmpty(source) && source.equals(ToolConstant.ToolSource.KINGDEE.getSource())) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("gai_tool_detail");
                    fsp.setCustomParam("id", toolId);
                    fsp.setCaption(toolName);
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(fsp);
                } else {
                    FormShowParameter lsp = new FormShowParameter();
                    lsp.setCustomParam("toolId", toolId);
                    lsp.setFormId("gai_tool_edit");
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    lsp.setShowTitle(true);
                    this.getView().showForm(lsp);
                }
            }
        }
    }

    @Override
    public void initData() {
        // Restores the panel from the node's ToolAction when the panel opens.
        super.initData();
        // 初始化工具信息, 从对应的ToolAction读取
        Flow flow = getFlow();
        // The opener must pass an Integer "nodeId"; a missing value fails when it is unboxed.
        int nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
        ToolAction toolAction = (ToolAction) flow.findActionById(nodeId);
        // A node with no matching action leaves the panel as the base class set it up.
        if (toolAction == null) {
            return;
        }
        Long toolId = toolAction.getToolId();
        if (toolId != null) {
            DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
            String toolName = tool.getString("name");
            // Display name priority: the stored operation name first, then the stored tool name,
            // then the name just loaded from gai_tool.
            this.getModel().setValue(KEY_BASEDATA_TOOL,
                    toolAction.getOperationName() == null ? (toolAction.getToolName() == null ? toolName : toolAction.getToolName()) : toolAction.getOperationName());
            this.getModel().setValue("apiinfo", toolAction.getToolInfo());
            try {
                // A KDBizException from the provider becomes an error notification, so the panel
                // still opens, but the parameter-way column is then left as it was.
                Pair<ToolDefinition, ToolOperation> pair = toolProvider.getToolOperation(toolId, toolAction.getOperationId());
                ToolOperation operation = pair.getB();
                addInputTreeParamWay(operation);
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    @Override
    protected Optional<String> check() {
        // Validation reads the displayed tool name rather than apiinfo; an empty name blocks
        // saving with a localized message, and otherwise the base checks decide.
        String toolInfo = (String) this.getModel().getValue(KEY_BASEDATA_TOOL);
        if (toolInfo == null || toolInfo.isEmpty()) {
            return Optional.of(ResManager.loadKDString("工具不能为空。", "ToolFlowConfigPlugin_1", "ai-gai-plugin"));
        } else {
            return super.check();
        }
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // Base parameter data is saved first; only the tool identity fields are written here.
        super.saveDataToFlow(flow);
        int nodeId = this.getNodeId();
        ToolAction toolAction = (ToolAction) flow.findActionById(nodeId);
        // apiinfo must be non-null at this point; the empty string that propertyChanged writes
        // means no tool is chosen, and the action then keeps its previous tool fields.
        String apiInfo = (String) this.getModel().getValue("apiinfo");

        if (!apiInfo.isEmpty()) {
            JSONObject jsonObject = JSONObject.parseObject(apiInfo);
            String toolType = jsonObject.getString("type");
            String toolName = jsonObject.getString("toolName");
            String toolId = jsonObject.getString("toolId");
            // "operations" holds the single operation id written by afterSelectToolCallback.
            String operationId = jsonObject.getString("operations");
            String operationName = jsonObject.getString("operationName");
            toolAction.setToolId(Long.valueOf(toolId));
            toolAction.setToolType(toolType);
            toolAction.setToolName(toolName);
            toolAction.setOperationId(operationId);
            toolAction.setOperationName(operationName);
            // The full JSON is also kept on the action so initData can put it back into apiinfo.
            toolAction.setToolInfo(apiInfo);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the tool field matters here; the first change in the change set is used.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(KEY_BASEDATA_TOOL)) {
            ChangeData data = e.getChangeSet()[0];
            // Clearing the tool resets the node: default localized name, empty apiinfo, all four
            // parameter entries removed, and the icon reset.
            if (data.getNewValue() == null || StringUtils.isEmpty(String.valueOf(data.getNewValue()))) {
                this.getModel().setValue(KEY_BASEDATA_TOOL, "");
                this.getModel().setValue("name", ResManager.loadKDString("工具", "ToolFlowConfigPlugin_auto_1", "ai-gai-plugin"));
                this.getModel().setValue("apiinfo", "");
                this.getModel().deleteEntryData("batch_input");
                this.getModel().deleteEntryData("batch_output");
                this.getModel().deleteEntryData("input");
                this.getModel().deleteEntryData("output");
                this.getNodePropertyDesigner().sendModifyIconAction("");
                // The cache and view refresh make the cleared entries visible on the page.
                this.getModel().updateCache();
                this.getView().updateView();
            }
        }
    }

    /**
     * Applies a selection to the node's name and icon. An empty toolName clears both and returns
     * before any database lookup.
     */
    private void updateNode(JSONObject json) {
        String toolName = json.getString("toolName");
        if (StringUtils.isEmpty(toolName)) {
            this.getNodePropertyDesigner().sendModifyIconAction("");
            this.getModel().setValue("name", "");
            this.getModel().updateCache();
            this.getView().updateView();
            return;
        }
        String operationName = json.getString("operationName");
        // The node is named after the operation when it has one, otherwise after the tool.
        this.getModel().setValue("name",  operationName != null ? operationName : toolName);
        // The gai_tool row is loaded only for its picture path; a null picture becomes "".
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(json.get("toolId"), "gai_tool");
        String iconPath = Objects.toString(tool.getString("picture"), "");
        // Paths without "kdcdc" get the account id appended, e.g. "/kingdee/a.png" with account
        // 123 becomes "/kingdee/a.png?kdcdc=123".
        if(!iconPath.contains("kdcdc")){
            RequestContext rc = RequestContext.get();
            iconPath = String.format("%s%s%s", iconPath, "?kdcdc=", rc.getAccountId());
        }
        sendIconPathToCustomControl(iconPath);
        this.getModel().updateCache();
        this.getView().updateView();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles only the selector's "toolSelect" close. A null result only shows a tip and
        // changes nothing.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("toolSelect".equalsIgnoreCase(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择工具", "ToolFlowConfigPlugin_0", "ai-gai-plugin"));
                return;
            }
            // A DynamicObject result opens the tool's detail or edit page with the same source
            // rule as the label click, and changes no node data.
            if (returnData instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject) returnData;
                long toolId = dynamicObject.getLong("id");
                String source = dynamicObject.getString("source");
                String toolName = dynamicObject.getString("name");
                if (!StringUtils.isEmpty(source) && source.equals(ToolConstant.ToolSource.KINGDEE.getSource())) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("gai_tool_detail");
                    fsp.setCustomParam("id", toolId);
                    fsp.setCaption(toolName);
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(fsp);
                } else {
                    FormShowParameter lsp = new FormShowParameter();
                    lsp.setCustomParam("toolId", toolId);
                    lsp.setFormId("gai_tool_edit");
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    lsp.setShowTitle(true);
                    this.getView().showForm(lsp);
                }
            } else if (returnData instanceof JSONArray) {
                JSONArray toolArray = (JSONArray) returnData;
                if (!toolArray.isEmpty()) {
                    afterSelectToolCallback(toolArray);
                }
            }
        }
    }

    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        if (entityKey.equals(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey())
                || entityKey.equals(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey())) {
            return false;
        }
        return super.needChangeParamTypeOnClosedCallBack(entityKey);
    }

    /**
     * 在关闭回调的时候, 需不需要更新参数的类型属性信息
     *
     * @param entityKey 分录的标识
     * @return 是否需要更新
     */
    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // Input and output tree rows keep the types the tool operation defined when a dialog
        // closes; other entries use the base rule.
        if (entityKey.equals(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey())
                || entityKey.equals(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey())) {
            return false;
        }
        return super.needChangeParamTypeOnClosedCallBack(entityKey);
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(
                PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(
                PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
                Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }

    // 发送修改ICON
    private void sendIconPathToCustomControl(String iconPath) {
        // 发送路径给前端，修改节点Icon
        this.getNodePropertyDesigner().sendModifyIconAction(buildIconUrl(iconPath));
    }

    /**
     * Only paths starting with "/kingdee" are prefixed with the client context path; other paths,
     * including "", are returned unchanged.
     */
    private String buildIconUrl(String iconPath) {
        if (StringUtils.isNotEmpty(iconPath) && iconPath.startsWith("/kingdee")) {
            String host = RequestContext.get().getClientFullContextPath();
            // Dropping a trailing slash avoids a double slash: "/ierp/" plus "/kingdee/a.png"
            // gives "/ierp/kingdee/a.png".
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            return host + iconPath;
        }
        return iconPath;
    }


    // 将选择后的结果保存到面板
    private void afterSelectToolCallback(JSONArray toolArray) {
        // Only the first element of the array is used, even if the selector returns more.
        JSONObject toolJo = toolArray.getJSONObject(0);
        Long toolId = toolJo.getLong("toolId");
        String operationId = toolJo.getString("operations");

        Pair<ToolDefinition, ToolOperation> pair = toolProvider.getToolOperation(toolId, operationId);
        ToolOperation operation = pair.getB();

        ToolDefinition definition = pair.getA();

        // Wrappers are unwrapped to plain definitions for the tree loader; the wrappers themselves
        // are still needed later for the parameter way.
        List<ParamDefinition> inputParams = operation.getInputParams().stream()
                .map(ParamDefinitionWrapper::getDelegate)
                .collect(Collectors.toList());

        List<ParamDefinition> outputParams = operation.getOutputParams().stream()
                .map(ParamDefinitionWrapper::getDelegate)
                .collect(Collectors.toList());

        Flow flow = getFlow();

        // 1、保存输入参数
        ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, this.getView(), this.getModel()).loadTreeData(flow, inputParams);

        //2、设置Inputs的默认值

        addDefaultValueToInputTree(inputParams);
        // Defaults and parameter ways can only be set after the loader above has created the input
        // rows.
        addInputTreeParamWay(operation);

        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel()).loadTreeData(flow, outputParams);
        // The output tree is saved into the action before the batch output tree is loaded from
        // that same action.
        ToolAction toolAction = getAction(flow);
        saveParamTreeConfig(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(), flow, toolAction);

        // 3、多条记录输出配置
        ParamTreeLoader.create(PARAM_TREE_BATCH_OUTPUT_CONFIG, this.getView(), this.getModel()).loadTreeData(flow, toolAction.getBatchOutputParams());

        // The tool field shows the operation name, or the tool definition's name when the
        // operation has none.
        this.getModel().setValue(KEY_BASEDATA_TOOL, operation.getOperationName() != null ? operation.getOperationName() : definition.getName());

        JSONObject jo = new JSONObject();
        jo.put("toolId", operation.getToolId());
        jo.put("type", operation.getType());
        jo.put("operations", operation.getOperationId());
        jo.put("operationName", operation.getOperationName());
        jo.put("operationDescription", operation.getOperationDescription()); // 传递工具描述
        jo.put("toolName", definition.getName());
        // The raw selector element is kept under "returnData" next to the resolved fields.
        jo.put("returnData", toolJo);

        this.getModel().setValue("apiinfo", jo.toJSONString());
        // updateNode needs the finished JSON, because it reads toolName, operationName and toolId
        // from it.
        updateNode(jo);
        sendParamStructureChangedToCanvas();

        this.getView().updateView();
    }

    //给输入参数设置默认值
    private void addDefaultValueToInputTree(List<ParamDefinition> inputParams) {

        DynamicObjectCollection inputTreeData = this.getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        for (int i = 0; i < inputTreeData.size(); i++) {
            DynamicObject inputParamDo = inputTreeData.get(i);
            String paramName = null;
            if (inputParamDo.getLong("pid") == 0L) {
                paramName = inputParamDo.getString(PARAM_TREE_INPUT_CONFIG.getNameKey());

                String finalParamName = paramName;
                Optional<ParamDefinition> optional = inputParams.stream().filter(x -> finalParamName.equals(x.getName())).findFirst();
                if (optional.isPresent()) {
                    ParamDefinition def = optional.get();
                    Object value = def.getConstantValue();
                    // OBJECT类型的Map值和非空ARRAY类型的List值转为JSON字符串
                    if (def.getType() == ParamType.OBJECT && (value instanceof Map)) {
                        JSONObject jsonObject = new JSONObject((Map<String, Object>) value);
                        value = jsonObject.toJSONString();
                    } else if (def.getType() == ParamType.ARRAY && (value instanceof List) && !((List<?>) value).isEmpty()) {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.addAll((List) value);
                        value = jsonArray.toJSONString();
                    }
                    // A non-null default fills the constant value and the referenced-parameter
                    // column and marks the row's source as CONSTANT.
                    if (value != null) {
                        getModel().setValue(PARAM_TREE_INPUT_CONFIG.getConstantValueKey(), value, i);
                        //设置引用参数为复杂类型时，赋予对应的默认值
                        getModel().setValue(PARAM_TREE_INPUT_CONFIG.getReferenceParam(), value, i);
                        getModel().setValue(PARAM_TREE_INPUT_CONFIG.getParamSourceKey(), "CONSTANT", i);
                    }

                }
            }
        }
    }


    /**
     * 初始化参数传递方式
     *
     * @param operation 工具操作
     */
    private void addInputTreeParamWay(ToolOperation operation) {
        // The parameter-way column is shown and filled only for INTERNAL_MCP and RESTFUL_API
        // operations; for other types it is hidden and left unfilled.
        boolean isVisble = false;
        if (operation.getType() == ToolConstant.ToolType.INTERNAL_MCP || operation.getType() == ToolConstant.ToolType.RESTFUL_API) {
            addInputTreeParamWay(operation.getInputParams());
            isVisble = true;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        // If the grid has no "input_paramway" field edit, visibility stays as it is.
        Optional<FieldEdit> optional = entryGrid.getFieldEdits().stream().filter(x -> "input_paramway".equalsIgnoreCase(x.getFieldKey())).findFirst();
        if (optional.isPresent()) {
            optional.get().setVisible("input_paramway", isVisble);
        }


    }

    /**
     * 初始化参数传递方式
     *
     * @param inputParams 输入参数
     */
    private void addInputTreeParamWay(List<ParamDefinitionWrapper> inputParams) {

        // Copies each wrapper's parameter way onto the top-level input row of the same name; rows
        // with no match or a null way keep their current value.
        DynamicObjectCollection inputTreeData = this.getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        for (int i = 0; i < inputTreeData.size(); i++) {
            DynamicObject inputParamDo = inputTreeData.get(i);
            String paramName = null;
            if (inputParamDo.getLong("pid") == 0L) {
                paramName = inputParamDo.getString(PARAM_TREE_INPUT_CONFIG.getNameKey());

                String finalParamName = paramName;
                Optional<ParamDefinitionWrapper> optional = inputParams.stream().filter(x -> finalParamName.equals(x.getDelegate().getName())).findFirst();
                if (optional.isPresent()) {
                    ParamDefinitionWrapper def = optional.get();
                    String value = def.getParamWay();
                    if (value != null) {
                        getModel().setValue("input_paramway", value, i);
                    }
                }
            }
        }

    }


}
