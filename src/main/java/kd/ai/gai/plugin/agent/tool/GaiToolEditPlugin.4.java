package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.mcp.spec.McpSchema;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kd.ai.gai.plugin.agent.tool.GaiToolEditPlugin
 * Description:
 * The form plugin for gai tool detail.
 */
public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Logger log = LoggerFactory.getLogger(GaiToolEditPlugin.class);


    private void showOpenAPISelectList() {

        int currentCount = getCurrentApiCount();
        // Checks whether adding at least one more API would pass the limit, before the picker
        // opens.
        if (isExceedMaxApiCount(currentCount, 1)) {
            showMaxApiCountError();
            return;
        }

        ListShowParameter lsp = new ListShowParameter();
        String billFormId = "openapi_apilist";
        lsp.setBillFormId(billFormId);
        lsp.setShowApproved(true);
        lsp.setFormId("bos_listf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setMultiSelect(Boolean.TRUE);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700");
        inlineStyleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        DynamicObject cloud = (DynamicObject) this.getModel().getValue("tool_cloud");
        if (null != cloud) {
            // Without a cloud on the tool, no filter is set and the picker lists every API.
            QFilter qFilter = new QFilter("appid.bizcloud.Id", "=",
                    cloud.getString("id")).and(new QFilter("version", "=", "2")
            );
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(qFilter);
            lsp.setListFilterParameter(listFilterParameter);
        }

        // 回填已选择的openapi id
        ListSelectedRowCollection selectedRowCollection = new ListSelectedRowCollection();
        // This is the same page cache key syncTool writes, built from the tool number, so both see
        // one pending config.
        String configTagStr = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        if (StringUtils.isNotEmpty(configTagStr)) {
            JSONObject configJson = JSONObject.parseObject(configTagStr);
            JSONArray apiList = configJson.getJSONArray("apiList");
            if (apiList != null && !apiList.isEmpty()) {
                for (int i = 0; i < apiList.size(); i++) {
                    JSONObject apiInfo = apiList.getJSONObject(i);
                    Long openApiId = apiInfo.getLong("openApiId");
                    // Only apiList entries that carry an openApiId are preselected in the picker.
                    if (openApiId == null) {
                        continue;
                    }

                    ListSelectedRow row = new ListSelectedRow();
                    row.setPrimaryKeyValue(openApiId);
                    selectedRowCollection.add(row);
                }
            }
        }

        lsp.setListSelectedRowCollection(selectedRowCollection);
        lsp.setLookUp(true);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "select_openapi_callback"));
        this.getView().showForm(lsp);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        // MCP tools accept only service, access-token or no auth. Other choices are cancelled, and
        // updateView redisplays the unchanged model value.
        if ("auth_selector".equals(fieldName)) {
            String authtype = (String) e.getValue();
            String toolType = (String) getModel().getValue("tool_type");
            // mcp工具仅支持服务认证、访问令牌、无认证
            if (ToolConstant.ToolType.MCP_TOOL.getType().equals(toolType)
                && !AuthType.SERVICE.getType().equals(authtype)
                && !AuthType.COSMIC_ACCESS_TOKEN.getType().equals(authtype)
                && !AuthType.NO_AUTH.getType().equals(authtype)) {
                this.getView().updateView(fieldName);
                e.setCancel(true);
                this.getView()
                    .showTipNotification(ResManager.loadKDString("暂不支持该鉴权方式", "GaiToolEditPlugin_8",
                        "ai-gai-plugin", new Object[0]));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if (eventArgs.getOperateKey().equals("synctool")) {
            DynamicObjectCollection mcpEntryEntity = this.getModel().getEntryEntity("mcptoolentryentity");
            // Sync replaces all MCP rows, so confirmation is asked only when rows exist; a Yes
            // result in confirmCallBack runs the sync.
            if (mcpEntryEntity != null && !mcpEntryEntity.isEmpty()) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("synctool", this);
                this.getView().showConfirm(ResManager.loadKDString("确定重新同步？", "GaiToolEditPlugin_10",
                    "ai-gai-plugin", new Object[0]), MessageBoxOptions.OKCancel, listener);
            } else {
                this.syncTool();
            }
        } else if (eventArgs.getOperateKey().equals("addapi")) {
            this.showAddApiForm();
        } else if (eventArgs.getOperateKey().equals("addopenapi")) {
            this.showOpenAPISelectList();
        } else if (eventArgs.getOperateKey().equals("importinterface")) {
            this.importToolFromSwagger("api");
        } else if (eventArgs.getOperateKey().equals("enable")) {
            updateEnable("1");
        } else if (eventArgs.getOperateKey().equals("disable")) {
            updateEnable("0");
        }
    }

    private void updateEnable(String value) {
        updateEnable(value, true);
    }

    /**
     * The toolId custom parameter takes precedence over the tool_detail field. With neither, the
     * tool is unsaved and nothing changes.
     */
    private void updateEnable(String value, boolean isShowTips) {

        Long toolId = (Long) getView().getFormShowParameter().getCustomParam("toolId");
        DynamicObject tool = null;
        if (toolId != null) {
            tool = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
        } else {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("tool_detail");
            if (dynamicObject == null) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先保存数据。", "GaiToolEditPlugin_43",
                        "ai-gai-plugin", new Object[0]));
                return;
            }
            tool = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "gai_tool");
        }

        if (value.equals("1")) {
            String toolType = tool.getString("tool_type");
            boolean enable = false;
            // Enabling an MCP or RESTful tool requires at least one enabled entry row; other tool
            // types are always allowed.
            if (toolType.equals(ToolConstant.ToolType.MCP_TOOL.getType())) {
                enable = getEnable("mcptoolentryentity", "mcptool_enable");
            } else if (toolType.equals(ToolConstant.ToolType.RESTFUL_API.getType())) {
                enable = getEnable("apientryentity", "enable");
            } else {
                enable = true;
            }
            if (enable) {
                if (value.equals(tool.getString("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已为可用状态。", "GaiToolEditPlugin_44",
                        "ai-gai-plugin", new Object[0]));
                } else {
                    tool.set("enable", value);
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "GaiToolEditPlugin_41",
                        "ai-gai-plugin", new Object[0]));

                    SaveServiceHelper.save(new DynamicObject[] {tool});
                }
                // Buttons are refreshed even when the state was already enabled.
                setEnableVisible(tool);
            } else {
                String message = ResManager.loadKDString("%s启用失败，工具下无启用接口。",
                    "GaiToolBillListPlugin_2004",
                    "ai-gai-plugin", new Object[0]);
                String name = tool.getLocaleString("name").getLocaleValue();
                this.getView().showErrorNotification(String.format(message, name));
            }
        } else {
            // A tool referenced by agents or task flows is disabled only after confirmation, which
            // is handled under DISABLED_CONFIRM_ID.
            Integer count = ToolUtils.queryRelationCount(tool.getPkValue());
            if (count > 0) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("DISABLED_CONFIRM_ID", this);
                this.getView().showConfirm(ResManager.loadKDString("智能体/任务流引用了此数据，禁用工具，将影响智能体/任务流正常使用。",
                            "GaiToolBillListPlugin_disable1", "ai-gai-plugin", new Object[0]) + '\n'
                        + ResManager.loadKDString("确认要禁用吗？", "GaiToolBillListPlugin_disable2", "ai-gai-plugin",
                            new Object[0]), MessageBoxOptions.OKCancel, listener);
            } else {
                if (value.equals(tool.getString("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态。", "GaiToolEditPlugin_45",
                        "ai-gai-plugin", new Object[0]));
                } else {
                    tool.set("enable", value);
                    SaveServiceHelper.save(new DynamicObject[] {tool});
                    // isShowTips suppresses only the disable success message; the "already
                    // disabled" tip always shows.
                    if (isShowTips) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "GaiToolEditPlugin_42",
                            "ai-gai-plugin", new Object[0]));
                    }
                }
                setEnableVisible(tool);
            }
        }
    }

    /**
     * Returns true if any row's property string is "true"; an empty entry gives false.
     */
    private boolean getEnable(String entryentity, String propertyName) {
        boolean enable = false;
        DynamicObjectCollection entities = this.getModel().getEntryEntity(entryentity);
        for (DynamicObject dynamicObject : entities) {
            if (dynamicObject.getString(propertyName).equals("true")) {
                enable = true;
                break;
            }
        }
        return enable;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase("synctool", callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            // Sync proceeds only when the result is Yes.
            if (value == MessageBoxResult.Yes.getValue()) {
                syncTool();
            }
        } else if (StringUtils.equals("bar_close", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The flag is written before close() so it is already in the page cache while the
                // close proceeds.
                this.getPageCache().put("confirmClose", "1");
                this.getView().close();
            }
        } else if (StringUtils.equalsIgnoreCase("tool_save_check_ref_callback", callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                // 工具
                DynamicObject tool;
                // With no tool_detail a new tool is built; otherwise it is reloaded from cache. A
                // true result from updateToolField ends without saving.
                if (null == this.getModel().getValue("tool_detail")) {
                    tool = buildToolInfo();
                } else {
                    tool = (DynamicObject) this.getModel().getValue("tool_detail");
                    tool = BusinessDataServiceHelper.loadSingleFromCache(tool.getPkValue(), "gai_tool");
                }

                if (updateToolField(tool, true)) {
                    return;
                }
                this.saveTool(tool);
            }
        } else if (StringUtils.equalsIgnoreCase("DISABLED_CONFIRM_ID", callBackId)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            // This sets enable to "0" and saves without checking the current state, since the user
            // has confirmed.
            Long toolId = (Long) getView().getFormShowParameter().getCustomParam("toolId");
            DynamicObject dynamicObject;
            if (toolId != null) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
            } else {
                DynamicObject toolDetail = (DynamicObject) this.getModel().getValue("tool_detail");
                dynamicObject = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
            }
            dynamicObject.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});

            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "GaiToolEditPlugin_42",
                "ai-gai-plugin", new Object[0]));
            setEnableVisible(dynamicObject);
        }
    }

    /**
     * The saved tool's config_tag is overridden by the page cache entry when one exists, so a
     * previous unsaved sync or edit wins. Nothing is cached unless the whole sync succeeds.
     */
    private void syncTool() {
        try {
            String configTag = "";
            if (null != this.getModel().getValue("tool_detail")) {
                DynamicObject toolDetail = (DynamicObject) this.getModel().getValue("tool_detail");
                DynamicObject tool = BusinessDataServiceHelper.loadSingleFromCache(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
            if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"))) {
                configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            }
            if (StringUtils.isEmpty(configTag)) {
                this.getView().showErrorNotification(
                        // URL不能为空
                        ResManager.loadKDString("URL不能为空", "GaiToolInfoPlugin_3", "ai-gai-plugin", new Object[0])
                );
                return;
            }

            JSONObject configJo = JSONObject.parseObject(configTag);

            // 记录各工具的启用状态
            // 使用 stream 遍历，并使用 Collectors.toMap 进行转换
            Map<String, Boolean> nameEnableMap = this.getModel().getEntryEntity("mcptoolentryentity").stream()
                .collect(Collectors.toMap(
                    v -> v.getString("mcptool_name"),
                    v -> v.getBoolean("mcptool_enable")
                ));
            // This runs on configJo before it is serialized for the tools list call.
            buildAuthInfo(configJo);
            JSONArray apiListJa = new JSONArray();
            McpSchema.ListToolsResult listToolsResult = MCPService.getService().toolsList(configJo.toJSONString());
            int apiCount = 0;
            if (listToolsResult != null && CollectionUtils.isNotEmpty(listToolsResult.tools())) {
                apiCount = listToolsResult.tools().size();
                // The count starts from zero because the sync replaces every existing row. The
                // check runs before deleteEntryData, so going over the limit leaves the current
                // rows untouched.
                if (this.isExceedMaxApiCount(0, apiCount)) {
                    this.showMaxApiCountError();
                    return;
                }
                this.getView().setVisible(false, new String[] {"flex_mcp_empty"});
                this.getView().setVisible(true, new String[] {"flex_mcp_not_empty", "advconbaritemap12"});
                List<McpSchema.Tool> toolList = listToolsResult.tools();
                // Rows are recreated in toolList order, so the entry row index equals the index
                // into toolList.
                this.getModel().deleteEntryData("mcptoolentryentity");
                this.getModel().batchCreateNewEntryRow("mcptoolentryentity", toolList.size());
                for (int row = 0; row < toolList.size(); ++row) {
                    McpSchema.Tool mcpTool = toolList.get(row);
                    this.getModel().setValue("mcptool_operationid", mcpTool.name(), row);
                    this.getModel().setValue("mcptool_name", mcpTool.name(), row);
                    // Tools that were enabled before the sync, matched by name, keep enable true
                    // and test status "0". New or renamed tools start disabled with an empty
                    // status.
                    this.getModel().setValue("mcptool_test_status", nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE) ? "0" : "", row);
                    this.setToolDescToEntry(mcpTool.description(), row);
                    if (nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE)) {
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(true, row, new String[] {"mcp_test_ok", "mcptool_status_ok"});
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {"mcp_operation_test", "mcptool_status_fail", "mcp_test_fail", "mcp_testing"});
                    } else {
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(true, row, new String[] {"mcp_operation_test"});
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {"mcptool_status_ok", "mcptool_status_fail", "mcp_test_ok", "mcp_test_fail", "mcp_testing"});
                    }
                    this.getModel().setValue("mcptool_enable", nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE), row);
                    JSONObject apiInfoJo = new JSONObject();
                    // 测试状态
                    apiInfoJo.put("testStatus", nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE) ? "0" : "");
                    // 启用状态
                    apiInfoJo.put("enable", nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE));
                    // 接口名
                    apiInfoJo.put("name", mcpTool.name());
                    // 操作ID
                    apiInfoJo.put("operationId", mcpTool.name());
                    // 接口描述
                    apiInfoJo.put("description", mcpTool.description());
                    // 请求类型
                    apiInfoJo.put("method", HttpMethod.POST.toString());
                    // 支持格式
                    apiInfoJo.put("contentType", ToolConstant.ContentType.APPLICATION_JSON.getType());

                    McpSchema.JsonSchema inputSchema = mcpTool.inputSchema();
                    log.info("inputSchema:{}", JSONObject.toJSONString(inputSchema));
                    try {
                        // The properties map goes through Jackson and is then parsed by fastjson,
                        // so checkMCPParams can fill in missing types on the JSONObject that is
                        // stored.
                        String inputParamsStr = new ObjectMapper().writeValueAsString(inputSchema.properties());
                        JSONObject jsonObject = JSONObject.parseObject(inputParamsStr);
                        checkMCPParams(jsonObject);
                        apiInfoJo.put("inputParams", jsonObject);
                        // Tools whose name contains "{id}" get their input params replaced by a
                        // single string "id" param. The JSON is spliced from the localized
                        // "%1$s属性%2$s" template, giving
                        // {"id":{"description":"id属性","type":"string"}} for the Chinese text.
                        // Translations must keep both placeholders and add no quotes, or parsing
                        // fails.
                        if (StringUtils.contains(mcpTool.name(), "{id}")) {
                            apiInfoJo.put("inputParams", JSONObject.parseObject(String.format(ResManager.loadKDString("%1$s属性%2$s", "GaiToolEditPlugin_13885618",
                                "ai-gai-plugin", new Object[0]), "{\"id\":{\"description\":\"id", "\",\"type\":\"string\"}}")));
                        }
                    } catch (JsonProcessingException e) {
                        // The wrapped exception is caught by the outer catch and reported as a
                        // connection failure, so no rows past this tool get filled.
                        throw new RuntimeException(e);
                    }
                    apiListJa.add(apiInfoJo);
                    if (inputSchema.properties() != null) {
                        Map<String, McpSchema.JsonSchema> properties = inputSchema.properties();
                        Set<String> propertiesSet = properties.keySet();
                        // The card has five parameter slots, mcp_api_var_0 to mcp_api_var_4. With
                        // 7 params, slots 0-3 show names and slot 4 shows "..."; with 3 params,
                        // slots 0-2 show names and slots 3-4 are hidden. Order follows the keySet
                        // iteration.
                        for (int p = 0; p < 5; ++p) {
                            if (p < propertiesSet.size()) {
                                if (p == 4 && propertiesSet.size() > 5) {
                                    this.getModel().setValue("mcp_api_var_" + p, "...", row);
                                } else {
                                    String paramName = propertiesSet.toArray(new String[0])[p];
                                    this.getModel().setValue("mcp_api_var_" + p, paramName, row);
                                }
                            } else {
                                ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {"mcp_api_var_" + p});
                            }
                        }
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {"mcptool_description_edit"});
                    }
                }
            } else {
                // With no tools returned, the empty panel is shown, and the cached apiList written
                // below becomes an empty array.
                this.getView().setVisible(true, new String[] {"flex_mcp_empty"});
                this.getView().setVisible(false, new String[] {"flex_mcp_not_empty"});
            }
            this.resetApiCount("flexmcp", apiCount);

            // The reported count is apiListJa.size(), one per tool returned.
            this.getView().showSuccessNotification(
                // 成功同步%1$s个接口
                ResManager.loadKDString("成功同步%1$s个接口", "GaiToolEditPlugin_9",
                    "ai-gai-plugin", new Object[] {apiListJa.size()})
            );
            // The apiList is written into the config and cached only here, after every tool is
            // processed; an earlier exception leaves the previous cached value.
            configJo.put("apiList", apiListJa);
            this.getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJo.toJSONString());
        } catch (Exception e) {
            log.info("toolslist error:{}", e.getMessage(), e);
            String message = ResManager.loadKDString("连接失败，请检查Client与Server的网络是否互通及MCP Server是否正常：%s",
                "GaiMCPServerPlugin_2",
                "ai-gai-plugin", new Object[0]);
            String detailMessage = "";
            if (null != e.getMessage()) {
                // Only the text after the last colon is shown; "java.net.ConnectException:
                // Connection refused" yields " Connection refused". split drops trailing empty
                // parts, so a message of only colons gives an empty array and the whole message is
                // used.
                String[] split = e.getMessage().split(":");
                detailMessage = split.length > 0 ? split[split.length - 1] : e.getMessage();
            }
            this.getView().showErrorNotification(String.format(message, detailMessage));
        }

    }

    /**
     * mcp服务返回的属性可能缺少type，补充为最基础的string
     */
    private void checkMCPParams(JSONObject params) {
        // Every property value must be a JSON object, or the cast throws. Missing types are filled
        // in place as "string".
        Set<Map.Entry<String, Object>> entries = params.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject param = (JSONObject) entry.getValue();
            if (!param.containsKey("type")) {
                param.put("type", "string");
            }
        }
    }

    /**
     * 接口入参中的属性可能缺少type，补充为最基础的string
     */
    private void checkMCPAPIParams(JSONObject params) {
        // Same as checkMCPParams, but reads the nested "inputParams" key; nothing happens when it
        // is absent.
        JSONObject inputParams = params.getJSONObject("inputParams");
        if (inputParams != null) {
            Set<Map.Entry<String, Object>> entries = inputParams.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                JSONObject param = (JSONObject) entry.getValue();
                if (!param.containsKey("type")) {
                    param.put("type", "string");
                }
            }
        }
    }

    /**
     * The same formatted title is set for zh_CN and en_US.
     */
    private void resetApiCount(String flexKey, int apiCount) {
        String title = ResManager.loadKDString("接口列表(%s个)", "GaiToolEditPlugin_13",
            "ai-gai-plugin", new Object[0]);
        title = String.format(title, apiCount);
        Map<String, Object> text = new HashMap<>();
        Map<String, Object> text1 = new HashMap<>();
        text.put("zh_CN", title);
        text.put("en_US", title);
        text1.put("text", text);
        this.getView().updateControlMetadata(flexKey, text1);
    }

}
