package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.agent.tool.CosmicOpenAPIConstant;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.UrlValidator;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.ai.gai.core.service.tool.handler.ToolTypeHandler;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * Edit form plugin for a tool. It opens the detail and test forms for MCP, RESTful and action
 * tools, checks required fields, and asks for confirmation before closing with unsaved changes.
 */
public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener
{
    private ToolTypeHandler toolTypeHandler = null;

    private void editMCP()
    {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        // Config lookup order: page cache by tool_number, then page cache by the saved tool's
        // number, then config_tag from the database. With no saved tool and no cached config, the
        // user is told to save first.
        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")))
        {
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        }
        else
        {
            if (null == toolDetail || null == toolDetail.getPkValue())
            {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number")))
            {
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
            }
            else
            {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }
        // The grid's current row index is used directly as the position in apiList, so the rows of
        // mcptoolentryentity must stay in apiList order. The index is kept in the page cache under
        // editapi_row so it is still available after this request ends.
        int selectRow = getModel().getEntryCurrentRowIndex("mcptoolentryentity");
        getPageCache().put("editapi_row", selectRow + "");
        JSONObject configJo = JSONObject.parseObject(configTag);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(GaiFormIdEnum.GAI_MCP_TOOL_DETAIL.getId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Null is passed when the tool has not been saved yet.
        parameter.setCustomParam("toolId", null != toolDetail && null != toolDetail.getPkValue() ? toolDetail.getPkValue() : null);
        parameter.setCustomParam("configJo", configJo);
        parameter.setCustomParam("apiInfoJo", apiInfo);
        // The model holds the type name, but the detail form receives getType(). If neither MCP
        // name matches, no toolType parameter is set.
        if (getModel().getValue("tool_type").equals(ToolConstant.ToolType.INTERNAL_MCP.getTypeName())) {
            parameter.setCustomParam("toolType", ToolConstant.ToolType.INTERNAL_MCP.getType());
        } else if (getModel().getValue("tool_type").equals(ToolConstant.ToolType.MCP_TOOL.getTypeName())) {
            parameter.setCustomParam("toolType", ToolConstant.ToolType.MCP_TOOL.getType());
        }

        parameter.setCloseCallBack(new CloseCallBack(this, "mcp_tool_detail_callback"));
        this.getView().showForm(parameter);
    }

    private void openTestMCP()
    {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        String toolType = "";
        // The tool type comes from the saved tool when there is one, otherwise from the toolType
        // custom parameter this form was opened with.
        if (toolDetail != null) {
            toolDetail = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
            toolType = toolDetail.getString("tool_type");
        } else {
            toolType = (String) getView().getFormShowParameter().getCustomParam("toolType");
        }

        // On this first path toolType keeps the value set above. The two later paths overwrite it
        // with the saved tool's type.
        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")))
        {
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        }
        else
        {
            if (null == toolDetail || null == toolDetail.getPkValue())
            {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number")))
            {
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
                toolType = toolDetail.getString("tool_type");
            }
            else
            {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
                toolType = tool.getString("tool_type");
            }
        }
        int selectRow = getModel().getEntryCurrentRowIndex("mcptoolentryentity");

        JSONObject configJo = JSONObject.parseObject(configTag);
        buildAuthInfo(configJo);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);

        // Types are matched by getType() ignoring case, not by type name. If toolType matches
        // neither MCP type, nothing opens.
        if (ToolConstant.ToolType.MCP_TOOL.getType().equalsIgnoreCase(toolType)) {
            checkMCPAPIParams(apiInfo);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(GaiFormIdEnum.GAI_TOOL_MCP_TEST.getId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("toolId", null != toolDetail && null != toolDetail.getPkValue() ? toolDetail.getPkValue() : null);
            parameter.setCustomParam("configJo", configJo);
            parameter.setCustomParam("apiInfoJo", apiInfo);
            parameter.setCustomParam("toolType", toolType);
            parameter.setCloseCallBack(new CloseCallBack(this, "afterTestMcpToolCallback"));
            this.getView().showForm(parameter);
        } else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equalsIgnoreCase(toolType)) {
            openCosmicOpenAPITest();
        }
    }

    private void operaTestApi()
    {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")))
        {
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        }
        else
        {
            if (null == toolDetail || null == toolDetail.getPkValue())
            {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number")))
            {
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
            }
            else
            {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }
        int selectRow = getModel().getEntryCurrentRowIndex("apientryentity");
        JSONObject configJo = JSONObject.parseObject(configTag);
        buildAuthInfo(configJo);
        JSONArray apiList = configJo.getJSONArray("apiList");
        // A missing headerList becomes an empty array, so the test form always receives a JSON
        // array string.
        JSONArray headerList = (configJo.getJSONArray("headerList") == null) ? new JSONArray() : configJo.getJSONArray("headerList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);
        String operationId = apiInfo.getString("operationId");
        // The URL typed on the form replaces any url in the stored config for this test run only.
        // Empty, invalid and internal-IP URLs each disable the test button and stop.
        String url = (String) getModel().getValue("too_url");
        // 检查URL是否合法
        if (!StringUtils.isEmpty(url))
        {
            if (!UrlValidator.isValidUrl(url))
            {
                setNoTestButtonStatus();
                this.getView().showTipNotification(ResManager.loadKDString("工具URL无效，请检查URL是否正确。", "GaiToolEditPlugin_38", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (OpenAPIUtils.containsInternalIP(url))
            {
                setNoTestButtonStatus();
                this.getView().showTipNotification(ResManager.loadKDString("工具URL不支持访问该类IP。", "GaiToolEditPlugin_33", "ai-gai-plugin", new Object[0]));
                return;
            }
            configJo.put("url", url);
            configTag = JSONObject.toJSONString(configJo);
            testApi(operationId, configTag, headerList);
        }
        else
        {
            setNoTestButtonStatus();
            this.getView().showTipNotification(ResManager.loadKDString("请先配置工具URL。", "GaiToolEditPlugin_32", "ai-gai-plugin", new Object[0]));
        }
    }

    /**
     * Returns true when a required value is missing, which is the reverse of a usual validity
     * check. It stops at the first problem and shows one error, checking input rows, then output
     * rows, then app, then class name.
     */
    private boolean checkRequiredParam()
    {
        if (getModel().getEntryEntity("inputtree").size() > 0)
        {
            for (int i = 0; i < getModel().getEntryEntity("inputtree").size(); i++)
            {
                if (StringUtils.isEmpty((String) getModel().getValue("input_var_name", i)))
                {
                    String message = ResManager.loadKDString("输入参数名不能为空", "GaiToolEditPlugin_2", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty((String) getModel().getValue("input_var_type", i)))
                {
                    String message = ResManager.loadKDString("输入参数类型不能为空", "GaiToolEditPlugin_3", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(message);
                    return true;
                }
            }
        }
        if (getModel().getEntryEntity("outputtree").size() > 0)
        {
            for (int i = 0; i < getModel().getEntryEntity("outputtree").size(); i++)
            {
                if (StringUtils.isEmpty((String) getModel().getValue("output_var_name", i)))
                {
                    String message = ResManager.loadKDString("输出参数名不能为空", "GaiToolEditPlugin_4", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty((String) getModel().getValue("output_var_type", i)))
                {
                    String message = ResManager.loadKDString("输出参数类型不能为空", "GaiToolEditPlugin_5", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(message);
                    return true;
                }
            }
        }

        if (null == getModel().getValue("serviceapp"))
        {
            String message = ResManager.loadKDString("应用不能为空", "GaiToolEditPlugin_31", "ai-gai-plugin", new Object[0]);
            getView().showErrorNotification(message);
            return true;
        }

        if (StringUtils.isEmpty((String) getModel().getValue("servicename")))
        {
            String message = ResManager.loadKDString("类名不能为空", "GaiToolEditPlugin_30", "ai-gai-plugin", new Object[0]);
            getView().showErrorNotification(message);
            return true;
        }

        return false;
    }

    /**
     * Collects API Key settings from the form into a JSON object. Empty fields are stored as
     * whatever the model returns.
     */
    private JSONObject buildServiceAuthFields()
    {
        JSONObject serviceConfig = new JSONObject();
        serviceConfig.put("location", getModel().getValue("key_selector"));
        serviceConfig.put("paramName", getModel().getValue("param_name"));
        serviceConfig.put("paramValue", getModel().getValue("param_value"));
        return serviceConfig;
    }

    /**
     * The OAuth keys use snake_case names, unlike the camelCase keys elsewhere in the config.
     */
    private JSONObject buildOAuthFields()
    {
        JSONObject oauthConfig = new JSONObject();
        oauthConfig.put("client_id", getModel().getValue("client_id"));
        oauthConfig.put("client_secret", getModel().getValue("client_secret"));
        oauthConfig.put("scope", getModel().getValue("scope"));
        oauthConfig.put("authorization_url", getModel().getValue("authorization_url"));
        oauthConfig.put("token_url", getModel().getValue("token_url"));
        return oauthConfig;
    }

    /**
     * Only accountId is camelCase here; the other keys use snake_case.
     */
    private JSONObject buildCosmicAccessTokenAuthFields()
    {
        JSONObject cosmicConfig = new JSONObject();
        cosmicConfig.put("client_id", getModel().getValue("cosmic_client_id"));
        cosmicConfig.put("client_secret", getModel().getValue("cosmic_client_secret"));
        cosmicConfig.put("username", getModel().getValue("cosmic_username"));
        cosmicConfig.put("accountId", getModel().getValue("cosmic_accountid"));
        cosmicConfig.put("token_url", getModel().getValue("cosmic_token_url"));
        return cosmicConfig;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        if (StringUtils.isNotEmpty((String) getModel().getValue("tool_number")))
        {
            // Data goes back to the parent whenever tool_number is filled, even if the close is
            // then cancelled by the confirm prompt below.
            setReturnData();
        }
        boolean dataChanged = this.getView().getModel().getDataChanged();
        String confirmClose = getPageCache().get("confirmClose");
        // The prompt appears only when data changed and confirmClose is empty or "0". Any other
        // value lets the close go through without asking again.
        if (dataChanged && (StringUtils.isEmpty(confirmClose) || confirmClose.equals("0")))
        { // 发生了数据变更 且 非回调二次提示
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close", this);
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "GaiToolEditPlugin_14", "ai-gai-plugin", new Object[0]);
            String msg1 = ResManager.loadKDString("若不保存，将丢失这些更改", "GaiToolEditPlugin_15", "ai-gai-plugin", new Object[0]);
            this.getView().showConfirm(msg + "\n" + msg1, MessageBoxOptions.YesNo, confirmCallBackListener);
            e.setCancel(true);
        }
        else
        {
            // Resets the flag to "0" so the next close with unsaved changes will ask again.
            getPageCache().put("confirmClose", "0");
        }
    }

    private void setReturnData()
    {
        getView().returnDataToParent(getModel().getDataEntity());
    }

    /**
     * Assumes serviceapp is filled; checkRequiredParam reports it when empty. toolTypeHandler is
     * null until assigned, so it must be set before this runs.
     */
    private void saveCosmicActionDataToJsonConfig(JSONObject config, DynamicObject tool)
    {
        config.put("app", ((DynamicObject) getModel().getValue("serviceapp")).getString("id"));
        config.put("appId", ((DynamicObject) getModel().getValue("serviceapp")).getString("number"));
        DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) getModel().getValue("serviceapp")).getString("id"), "bos_devportal_bizapp");
        // Sets the tool's cloud from the selected app's bizcloud, so the cloud always follows the
        // app.
        tool.set("cloud", appObject.getDynamicObject("bizcloud"));
        config.put("action", getModel().getValue("actionname"));
        config.put("serviceName", getModel().getValue("servicename"));
        DynamicObjectCollection inputArrays = getModel().getEntryEntity("inputtree");
        // Input rows are written as request parameters and output rows as response parameters into
        // the same config.
        toolTypeHandler.buildParamJson(inputArrays, config, ApiParamTarget.REQUEST);
        DynamicObjectCollection outputArrays = getModel().getEntryEntity("outputtree");
        toolTypeHandler.buildParamJson(outputArrays, config, ApiParamTarget.RESPONSE);
    }

    private void testApi(String operationId, String toolConfig, JSONArray headerList)
    {
        // The operation is parsed from the config that already holds the form URL, so the test
        // form sees the same URL.
        OperationParam operationParam = OpenAPIUtils.parserSingleRestfulOperationParam(toolConfig, operationId);
        String operationJson = JSONObject.toJSONString(operationParam);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_api_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCustomParam("operation", operationJson);
        parameter.setCustomParam("config", toolConfig);
        // Components are always sent as an empty string.
        parameter.setCustomParam("components", "");
        String headerJson = headerList.toJSONString();
        parameter.setCustomParam("headers", headerJson);
        parameter.setCustomParam("toolType", ToolConstant.ToolType.RESTFUL_API.getType());

        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestRestfulApiCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * 打开星空动作工具测试界面
     */
    private void cosmicActionToolTest()
    {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")))
        {
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        }
        else
        {
            if (null == toolDetail || null == toolDetail.getPkValue())
            {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number")))
            {
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
            }
            else
            {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }
        // The config is resolved before the type check, so the "save first" tip can appear even
        // for tool types that return here silently.
        String toolType = (String) getModel().getValue("tool_type");
        // Compared with the type name, ignoring case.
        if (!StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getTypeName())) return;

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_action_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("config", configTag);
        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestCosmicActionCallback"));
        this.getView().showForm(parameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Item keys other than the two below are ignored.
        switch (key) {
            case "baractiontest":
                cosmicActionToolTest();
                break;
            case "btnimport":
                importToolFromSwagger("tool");
                break;
            default:
                break;
        }
    }

    /**
     * Offers only two options, no auth and API Key. The API Key caption is fixed text and is not
     * localized.
     */
    private List<ComboItem> getMCPAuthComboItem()
    {
        List<ComboItem> list = new ArrayList<ComboItem>(2);
        ComboItem noauthcomboItem = new ComboItem();
        noauthcomboItem.setCaption(new LocaleString(ResManager.loadKDString("不需要鉴权", "GaiToolEditPlugin_13875456", "ai-gai-plugin", new Object[0])));
        noauthcomboItem.setValue("noauth");
        list.add(noauthcomboItem);
        ComboItem servicecomboItem = new ComboItem();
        servicecomboItem.setCaption(new LocaleString("Service（API Key）"));
        servicecomboItem.setValue("service");
        list.add(servicecomboItem);
        return list;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e)
    {
        // Links are handled only for internal MCP tools. The config is read only from the page
        // cache by tool_number, and the clicked row index is the position in apiList.
        if (getModel().getValue("tool_type").equals(ToolConstant.ToolType.INTERNAL_MCP.getTypeName())) {
            String parentPageId = getView().getFormShowParameter().getParentPageId();
            JSONObject cogfig = JSONObject.parseObject(getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")));
            JSONObject api = cogfig.getJSONArray("apiList").getJSONObject(e.getRowIndex());
            Long openApiId = api.getLong("openApiId");
            BaseShowParameter bsp = new BaseShowParameter();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(openApiId, "openapi_apilist");
            if (dynamicObject == null) {
                getView().showErrorNotification(ResManager.loadKDString("API服务数据在系统中不存在，可能已经被删除。", "GaiToolEditPlugin_39", "ai-gai-plugin", new Object[0]));
                return;
            }
            int apiservicetype = dynamicObject.getInt("apiservicetype");
            CosmicOpenAPIConstant.OpenApiServiceType type = CosmicOpenAPIConstant.OpenApiServiceType.fromOpenApiServiceType(apiservicetype);
            // An unknown service type falls back to the operation form.
            String formId = type != null ? type.getFormId() : CosmicOpenAPIConstant.OpenApiServiceType.OPERATION.getFormId();

            bsp.setFormId(formId);
            bsp.setPkId(openApiId);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The parent page id is that of this form's own parent, so the new tab opens beside
            // the caller instead of under this form.
            bsp.setParentPageId(parentPageId);
            getView().showForm(bsp);
        }
    }


    private void setImportBtnVisible(Boolean flag)
    {
        getView().setVisible(flag, "btnimport");
    }
}
