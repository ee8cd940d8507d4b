package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.agent.tool.CosmicOpenAPIConstant;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.util.OpenApiDataPreviewUtil;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.util.Pair;
import org.apache.commons.lang3.StringUtils;

public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {



    private void importToolFromSwagger(String model) {
        // 检查是否已达到最大接口数量
        int currentCount = getCurrentApiCount();
        // At 20 the import dialog is not opened at all, even if the import would only replace
        // existing APIs. The limit of 20 also appears in isExceedMaxApiCount and
        // showMaxApiCountError, and all three must match.
        if (currentCount >= 20) {
            showMaxApiCountError();
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_import");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // The chosen APIs come back through the afterImportRestfulAPICallback close callback, and
        // model tells the dialog what kind of import this is.
        parameter.setCloseCallBack(new CloseCallBack(this, "afterImportRestfulAPICallback"));
        parameter.setCustomParam("model", model);
        getView().showForm(parameter);
    }

    /**
     * 处理导入后带回的API列表：合并到配置中（按operationId去重），刷新API分录，
     * 导入整个工具时同时回填工具名称、描述和地址
     */
    private void handlerImportToolFromSwagger(JSONObject info) {


        // With an empty or missing apiList the method returns early, so tool name, description and
        // URL are not filled in either.
        JSONArray apis = info.getJSONArray("apiList");
        if (apis == null || apis.isEmpty()) {
            return;
        }

        // 检查导入后的接口总数是否会超过限制
        int currentCount = getCurrentApiCount();
        String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        JSONObject configJson = JSONObject.parseObject(configTag);
        JSONArray apiList = configJson != null ? configJson.getJSONArray("apiList") : null;
        
        Set<String> existingIds = new HashSet<>();
        if (apiList != null) {
            for (Object obj : apiList) {
                JSONObject api = (JSONObject) obj;
                existingIds.add(api.getString("operationId"));
            }
        } else {
            apiList = new JSONArray();
        }
        
        // Only incoming APIs whose operationId is not already configured are counted, because a
        // matching one replaces the existing entry instead of growing the list. For example, 18
        // existing plus 4 imported with 2 matches gives newCount 2, a total of 20, which is
        // allowed.
        int newCount = 0;
        for (int j = 0; j < apis.size(); j++) {
            JSONObject apiInfo = apis.getJSONObject(j);
            if (!existingIds.contains(apiInfo.getString("operationId"))) {
                newCount++;
            }
        }
        
        if (isExceedMaxApiCount(currentCount, newCount)) {
            showMaxApiCountError();
            return;
        }

        for (int j = 0; j < apis.size(); j++) {
            JSONObject apiInfo = apis.getJSONObject(j);

            if (apiList.isEmpty()) {
                apiList.add(apiInfo);
            } else {
                // 删除重复的API
                Iterator iterator = apiList.iterator();
                while (iterator.hasNext()) {
                    JSONObject api = (JSONObject) iterator.next();
                    if (api.getString("operationId").equals(apiInfo.getString("operationId"))) {
                        iterator.remove();
                    }
                }


                apiList.add(apiInfo);
            }

            // This runs inside the per-API loop, so the grid is cleared and rebuilt once for each
            // imported API, each time from the merged list so far.
            if (null == configJson) {
                configJson = new JSONObject();

            }
            configJson.put("apiList", apiList);


            // Row 0 is deleted size times because each deletion shifts the remaining rows up; this
            // clears the whole entry grid before it is rebuilt.
            int size = this.getModel().getEntryEntity("apientryentity").size();
            for (int i = 0; i < size; i++) {
                this.getModel().deleteEntryRow("apientryentity", 0);
            }

            getView().setVisible(false,new String[]{"api_empty_container"});
            getView().setVisible(true,new String[]{"api_entity_container","advconbaritemap3"});

            buildRESTfulApiList(configJson, Boolean.FALSE);
            // The merged list is written back under the same tool_number key that
            // getCurrentApiCount reads, so later limit checks see the new total.
            getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJson.toJSONString());
            // Marks the form as changed, because the merged list exists only in the page cache
            // until the form is saved.
            getView().getModel().setDataChanged(true);
        }

        String model = info.getString("model");
        // Name, description and server are copied onto the form only when the import model is
        // "tool", compared ignoring case.
        if(StringUtils.equalsIgnoreCase(model, "tool")){
            String server = info.getString("server");
            String name = info.getString("name");
            String description = info.getString("description");
            getModel().setValue("tool_name", name);
            getModel().setValue("tool_description", description);
            getModel().setValue("too_url", server);
        }
    }

    
    // ==================== MCP OpenAPI 测试相关方法 ====================
    /**
     * MCP调用测试OpenAPI服务
     */
    private void openCosmicOpenAPITest() {
        String configTag = "";
        // 从tool_detail获取openapi的配置信息
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        // The config is looked up in this order: page cache under the current tool_number, page
        // cache under tool_detail's number, then config_tag loaded from the gai_tool record.
        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"))){
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        } else if(null != toolDetail && null != toolDetail.getPkValue()){
            if(null != getPageCache().get("gai_tool_config" + toolDetail.getString("number"))){
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
            }else {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin",
                    new Object[0]));
            return;
        }
        // 获取OpenAPI服务ID
        int selectRow = this.getModel().getEntryCurrentRowIndex("mcptoolentryentity");
        JSONObject configJo = JSONObject.parseObject(configTag);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);
        String operationId = apiInfo.getString("operationId");
        String name = MLUtils.getLocaleValue(apiInfo.get("name"));
        Long openApiId = apiInfo.getLong("openApiId");
        testCosmicOpenAPI(this, openApiId, operationId, name, "afterTestMcpToolCallback");
    }

    /**
     * 测试OpenAPI
     * @param view 调用view
     * @param openApiId api id
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testCosmicOpenAPI(AbstractFormPlugin view, Long openApiId, String operationId, String title,
                                   String callback) {
        //点击测试弹框页面
        DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache(openApiId, "openapi_apilist");
        // When the API record no longer exists, the test button status is reset before the error
        // is shown.
        if (api == null) {
            setOpenAPINOTestButtonStatus();
            getView().showErrorNotification(
                    ResManager.loadKDString("API服务数据在系统中不存在，可能已经被删除。",
                            "GaiToolEditPlugin_39", "ai-gai-plugin", new Object[0]));
            return;
        }
        // Service types other than operation, custom, script and servlet fall through without
        // opening a test form.
        int apiservicetype = api.getInt("apiservicetype");
        CosmicOpenAPIConstant.OpenApiServiceType type = CosmicOpenAPIConstant.OpenApiServiceType.fromOpenApiServiceType(apiservicetype);
        if (type == CosmicOpenAPIConstant.OpenApiServiceType.OPERATION) {//操作
            testOperationAPI(view, api, operationId, title, callback);
        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.CUSTOM) {//扩展
            testCustomAPI(view, api, operationId, title, callback);
        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.SCRIPT) {//脚本
            testScriptAPI(view, api, operationId, title, callback);
        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.SERVLET) {//servlet
            testServletAPI(view, api, operationId, title, callback);
        }
    }

    /**
     * 操作扩展的测试
     * @param view 调用view
     * @param api api
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testOperationAPI(AbstractFormPlugin view, DynamicObject api, String operationId, String title,
                                  String callback) {
        // 获取操作名&请求类型
        String operation = DataUtil.s(api.getString("operation"));
        int httpMethod = DataUtil.i(api.getInt("httpmethod"));
        //参数也需要从api界面获取
        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
        // The pair holds the preview request data and whether the call is a GET.
        Pair<Map<String, Object>, Boolean> result = OpenApiDataPreviewUtil.getDataPair(title, "bodyentryentity",
                bodyentryentity, operation, httpMethod);
        Map<String, Object> param = new HashMap<>(1);
        // Fields are sorted so the preview JSON has a stable key order.
        param.put("preData",
                JsonUtil.toJsonString(result.getKey(), SerializerFeature.SortField, SerializerFeature.MapSortField));
        param.put("isGetMethod", result.getValue());
        String url = api.getString("urlformat");
        param.put("preUrl", url);
        param.put("operationId", operationId);
        showApiTestForm(view, title, param, callback);
    }

    /**
     *  扩展方式的测试
     * @param view 调用view
     * @param api api
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testCustomAPI(AbstractFormPlugin view, DynamicObject api, String operationId, String title,
                               String callback) {
        // 获取应用,类名,请求类型,方法名
        String className = api.getString("classname");
        String methodName = api.getString("methodname");
        int httpMethod = DataUtil.i(api.getInt("httpmethod"));
        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
        DynamicObject bizApp = api.getDynamicObject("appid");
        // Class name, method name and owning app are all required for a custom API, so the test
        // form is not opened without them.
        if (StringUtil.isEmpty(className) || StringUtil.isEmpty(methodName) || bizApp == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请检查所属应用，类名，方法名是否为空。",
                            "GaiToolEditPlugin_34", "ai-gai-plugin", new Object[0]));
            return;
        }
        // 将表单数据转成json
        Object resultObj = OpenApiDataToJsonFormatUtils.transferToMap(bodyentryentity, "bodyentryentity");
        Map<String, Object> param = new HashMap<>(1);
        param.put("preData", JsonUtil.format(resultObj));
        // An httpmethod value of 0 is treated as GET; every other value is treated as non-GET.
        param.put("isGetMethod", httpMethod == 0 ? Boolean.TRUE : Boolean.FALSE);
        String url = api.getString("urlformat");
        param.put("preUrl", url);
        // Custom, script and servlet tests all pass the CUSTOM service type to the test form.
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("operationId", operationId);
        showApiTestForm(view, title, param, callback);
    }

    /**
     * 脚本测试
     * @param view 调用view
     * @param api api
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testScriptAPI(AbstractFormPlugin view, DynamicObject api, String operationId, String title,
                               String callback) {
        // 获取请求类型
        String httpMethod = String.valueOf(DataUtil.i(api.getInt("httpmethod")));
        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
        // 将表单数据转成json
        Object resultObj = CustomApiUtil.getCustomParams("bodyentryentity", bodyentryentity);
        String jsonStr = JsonUtil.format(resultObj);
        Map<String, Object> param = new HashMap<>(6);
        param.put("preData", jsonStr);
        // Same GET rule as custom APIs, here compared against the string form of httpmethod.
        param.put("isGetMethod", "0".equals(httpMethod) ? Boolean.TRUE : Boolean.FALSE);
        String url = api.getString("urlformat");
        param.put("preUrl", url);
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("operationId", operationId);
        showApiTestForm(view, title, param, callback);
    }

    /**
     * servlet测试
     * @param view 调用view
     * @param api api
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testServletAPI(AbstractFormPlugin view, DynamicObject api, String operationId, String title,
                                String callback) {
        // 获取请求类型
        String httpMethod = String.valueOf(DataUtil.i(api.getInt("httpmethod")));
        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
        // 将表单数据转成json
        Object resultObj = CustomApiUtil.getCustomParams("bodyentryentity", bodyentryentity);
        String jsonStr = JsonUtil.format(resultObj);
        Map<String, Object> param = new HashMap<>(6);
        param.put("preData", jsonStr);
        param.put("isGetMethod", "0".equals(httpMethod) ? Boolean.TRUE : Boolean.FALSE);
        String url = api.getString("urlformat");
        param.put("preUrl", url);
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("operationId", operationId);
        showApiTestForm(view, title, param, callback);
    }

    /**
     * 进入测试界面
     * @param form 调用form
     * @param caption 标题
     * @param params 测试界面参数
     * @param callback 回调
     */
    private void showApiTestForm(AbstractFormPlugin form, String caption, Map<String, Object> params, String callback) {
        String entity = "gai_openapi_test";
        // The callback name is handed to the test form so its result comes back to the calling
        // plugin.
        FormShowParameter p = FormOpener.getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }
    
    /**
     * 保存MCP OPENAPI测试结果到配置tag
     * @param configTag 工具配置信息
     * @param selectRow 当前操作数据行
     */
    private void saveMcpTestAndEnableToConfig(JSONObject configTag, int selectRow) {
        // Updates the passed config object in place and persists nothing; the caller has to write
        // it back. The row is matched by operationId, only the first match is updated, and enable
        // is stored as the string "1" or "0".
        JSONArray apiList = configTag.getJSONArray("apiList");
        if (apiList.isEmpty()) {
            return;
        }
        DynamicObject rowData = (DynamicObject) getModel().getEntryEntity("mcptoolentryentity").get(selectRow);
        String operationId = rowData.getString("mcptool_operationid");
        
        // 更新配置tag中对应API的测试状态和启用状态
        for (int i = 0; i < apiList.size(); i++) {
            JSONObject api = (JSONObject) apiList.get(i);
            if (api.getString("operationId").equals(operationId)) {
                String testStatus = rowData.getString("mcptool_test_status");
                boolean enable = rowData.getBoolean("mcptool_enable");
                api.put("testStatus", testStatus);
                api.put("enable", enable ? "1" : "0");
                break;
            }
        }
    }
    
    // ==================== API数量限制相关方法 ====================
    
    /**
     * 检查是否超过最大接口数量限制
     * @param currentCount 当前接口总数
     * @param addCount 准备添加的接口数量
     * @return true表示会超过限制，false表示不会超过
     */
    private boolean isExceedMaxApiCount(int currentCount, int addCount) {
        // The check is strictly greater than 20, so reaching exactly 20 is allowed: 18 + 2 passes,
        // 18 + 3 fails.
        return (currentCount + addCount) > 20;
    }
    
    /**
     * 获取当前接口总数
     * @return 当前接口总数
     */
    private int getCurrentApiCount() {
        // Returns 0 when the cache holds nothing for this tool_number or the config has no
        // apiList.
        String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        if (StringUtils.isEmpty(configTag)) {
            return 0;
        }
        JSONObject configJson = JSONObject.parseObject(configTag);
        JSONArray apiList = configJson.getJSONArray("apiList");
        return (apiList != null && !apiList.isEmpty()) ? apiList.size() : 0;
    }
    
    /**
     * 显示超过最大接口数量限制的错误提示
     */
    private void showMaxApiCountError() {
        String message = ResManager.loadKDString(
            "接口数量不能超过%s个，请重新选择",
            "GaiToolEditPlugin_auto_1", "ai-gai-plugin", new Object[0]);
        // The localized message has a %s placeholder that is filled with the limit.
        getView().showTipNotification(String.format(message, 20));
    }

}
