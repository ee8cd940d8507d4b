package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.service.tool.handler.OpenApiToolHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * Edits a tool's API list. The working config is cached in the page cache under "gai_tool_config"
 * plus the tool number, and the entry rows mirror its apiList.
 */
public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private void afterTestRestfulApiCallback(JSONObject data) {

        if (data != null) {
            String errorCode = data.getString("errCode");
            String operationId = data.getString("operationId");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("apientryentity");
            // row is declared outside the loop so that after a match it still holds the matching
            // index used by setValue and setChildVisible below.
            int row = 0;
            DynamicObject selectData = null;
            for (; row < entryEntity.size(); row++) {
                DynamicObject entryRow = (DynamicObject) entryEntity.get(row);
                if (entryRow.getString("operationId").equals(operationId)) {
                    selectData = entryRow;
                    
                    break;
                }
            }

            if (null == selectData) {
                ((CardEntry) getControl("apientryentity")).setChildVisible(false, row,
                    new String[] {"operation_test", "test_ok", "testing"});
                ((CardEntry) getControl("apientryentity")).setChildVisible(true, row,
                    new String[] {"apistatusfail", "test_fail"});
                String message = ResManager.loadKDString("测试接口异常。", "GaiToolEditPlugin_1",
                    "ai-gai-plugin", new Object[0]);
                getView().showErrorNotification(message);
                return;
            }
            JSONObject config =
                JSONObject.parseObject(getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")));

            JSONArray apiList = config.getJSONArray("apiList");
            // There is no break here, so every cached entry with this operationId gets the same
            // status.
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject apiJSON = apiList.getJSONObject(i);
                if (apiJSON.getString("operationId").equals(operationId)) {
                    // Only errCode "0" counts as success. Any other code, including a missing one,
                    // takes the failure branch.
                    if (StringUtils.equalsIgnoreCase(errorCode, "0")) {
                        // The entry field and the cached JSON get the same status value so the
                        // card and the config stay in step.
                        getModel().setValue("test_status", "0", row);
                        apiJSON.put("testStatus", "0");
                        ((CardEntry) getControl("apientryentity")).setChildVisible(false, row,
                            new String[] {"apistatusfail", "operation_test", "test_fail", "testing"});
                        ((CardEntry) getControl("apientryentity")).setChildVisible(true, row,
                            new String[] {"apistatus_ok", "test_ok"});
                        ((CardEntry) getControl("apientryentity")).setChildEnable(true, row, new String[] {"enable"});
                    } else {
                        getModel().setValue("test_status", "1", row);
                        apiJSON.put("testStatus", "1");
                        ((CardEntry) getControl("apientryentity")).setChildVisible(true, row,
                            new String[] {"apistatusfail", "test_fail"});
                        ((CardEntry) getControl("apientryentity")).setChildVisible(false, row,
                            new String[] {"apistatus_ok", "operation_test", "test_ok", "testing"});
                    }
                    apiList.set(i, apiJSON);
                }
            }
            config.put("apiList", apiList);
            // The updated testStatus is written back under the same tool_number key it was read
            // from.
            getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), config.toJSONString());
        } else { // 无返回数据时恢复测试按钮的状态
            setNoTestButtonStatus();
        }

    }

    private void afterTestMcpToolCallback(JSONObject data) {

        if (data != null) {
            String errorCode = data.getString("errCode");
            String operationId = data.getString("operationId");
            boolean status = false;
            // A missing status key counts as false, so success then depends on errCode alone.
            if (data.containsKey("status")) {
                status = data.getBoolean("status");
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("mcptoolentryentity");
            int row = 0;
            DynamicObject selectData = null;
            for (; row < entryEntity.size(); row++) {
                DynamicObject entryRow = (DynamicObject) entryEntity.get(row);
                if (entryRow.getString("mcptool_operationId").equals(operationId)) {
                    selectData = entryRow;
                    break;
                }
            }

            if (null == selectData) {
                String message =
                    ResManager.loadKDString("测试工具异常。", "GaiToolEditPlugin_6", "ai-gai-plugin", new Object[0]);
                getView().showErrorNotification(message);
                return;
            }
            // 当返回状态是ok，则显示测试成功，否则显示测试失败
            if (StringUtils.equalsIgnoreCase(errorCode, "0") || status) {
                // The MCP path stores the status as an integer and does not update the cached
                // config, unlike the OpenAPI path.
                getModel().setValue("mcptool_test_status", 0, row);
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row,
                    new String[] {"mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_testing"});
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(true, row,
                    new String[] {"mcptool_status_ok", "mcp_test_ok"});
                ((CardEntry) getControl("mcptoolentryentity")).setChildEnable(true, row, new String[] {"enable"});
            } else if (StringUtils.equalsIgnoreCase(errorCode, "1")) {
                getModel().setValue("mcptool_test_status", 1, row);
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(true, row,
                    new String[] {"mcptool_status_fail", "mcp_test_fail"});
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                    "mcptool_status_ok", "mcp_operation_test", "mcp_test_ok", "mcp_testing"});
            } else {
                // Any errCode other than "0" or "1" shows the same failure state as "1".
                getModel().setValue("mcptool_test_status", 1, row);
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(true, row,
                    new String[] {"mcptool_status_fail", "mcp_test_fail"});
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                    "mcptool_status_ok", "mcp_operation_test", "mcp_test_ok", "mcp_testing"});
            }

        } else {
            // 无返回数据时重置状态
            setOpenAPINOTestButtonStatus();
        }

    }

    // 添加接口回调
    private void afterSelectOpenApiCallback(List<Long> apiIds) {
        // A null or empty selection leaves the list unchanged.
        if (apiIds != null && !apiIds.isEmpty()) {
            // 检查添加后是否超过最大数量
            if (isExceedMaxApiCount(0, apiIds.size())) {
                showMaxApiCountError();
                return;
            }

            String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            JSONObject configJson = JSONObject.parseObject(configTag);
            if (null == configJson) {
                configJson = new JSONObject();
            }

            // 获取现有API列表
            JSONArray existingApiList = configJson.getJSONArray("apiList");
            // Keyed by openApiId in list order. Entries without an openApiId are left out of the
            // map and so do not survive into the final list. A repeated ID keeps the last entry.
            Map<Long, JSONObject> existingApiMap = new LinkedHashMap<>();

            // 构建现有API的Map，便于快速查找
            if (existingApiList != null && !existingApiList.isEmpty()) {
                for (int i = 0; i < existingApiList.size(); i++) {
                    JSONObject api = existingApiList.getJSONObject(i);
                    Long openApiId = api.getLong("openApiId");
                    if (openApiId != null) {
                        existingApiMap.put(openApiId, api);
                    }
                }
            }

            // 找出需要新增的API IDs
            List<Long> newApiIds = apiIds.stream()
                    .filter(id -> !existingApiMap.containsKey(id))
                    .collect(Collectors.toList());

            // 批量获取新增的API信息
            Map<Long, JSONObject> newApiMap = new HashMap<>();
            // Only IDs not already configured are fetched, so existing entries keep their edited
            // fields such as enable and testStatus.
            if (!newApiIds.isEmpty()) {
                OpenApiToolHandler openApiToolHandler = new OpenApiToolHandler();
                JSONArray newApiInfos = openApiToolHandler.getApiInfo(newApiIds);
                if (newApiInfos != null) {
                    for (int i = 0; i < newApiInfos.size(); i++) {
                        JSONObject api = newApiInfos.getJSONObject(i);
                        Long openApiId = api.getLong("openApiId");
                        if (openApiId != null) {
                            newApiMap.put(openApiId, api);
                        }
                    }
                }
            }

            // 构建最终的API列表
            JSONArray finalApiList = new JSONArray();
            
            // 按用户选择的顺序构建列表
            for (Long apiId : apiIds) {
                // The list follows the order of apiIds. Existing IDs left out of the selection are
                // dropped, and IDs that getApiInfo did not return are skipped. For example,
                // existing {1, 2} with selection [3, 1] fetches only [3] and gives [3 (enable
                // "0"), 1].
                if (existingApiMap.containsKey(apiId)) {
                    // 复用现有API
                    finalApiList.add(existingApiMap.get(apiId));
                } else if (newApiMap.containsKey(apiId)) {
                    // 添加新API
                    JSONObject newApi = newApiMap.get(apiId);
                    // Newly added APIs start with enable set to "0".
                    newApi.put("enable", "0");
                    finalApiList.add(newApi);
                }
            }

            configJson.put("apiList", finalApiList);

            // 更新界面和缓存
            getView().setVisible(false, new String[] {"api_empty_container"});
            getView().setVisible(true, new String[] {"flex_mcp_not_empty", "addopenapi"});
            // The MCP entry is cleared before it is rebuilt from configJson.
            getModel().deleteEntryData("mcptoolentryentity");
            buildInternalMCPToolList(configJson);
            getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJson.toJSONString());
            // Marks the form dirty so the new list counts as an unsaved change.
            getView().getModel().setDataChanged(true);
        }
    }

    /**
     * The replaced position comes from editapi_row, written when the form was opened. It must be
     * an existing index of apiList for set to succeed.
     */
    private void afterMcpToolDetailCallback(Object returnData) {
        JSONObject apiInfo = (JSONObject) returnData;
        if (null != apiInfo) {
            int selectRow = Integer.parseInt(getPageCache().get("editapi_row"));
            String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            JSONObject configJson = JSONObject.parseObject(configTag);
            if (null == configJson) {
                configJson = new JSONObject();
            }
            JSONArray apiList = configJson.getJSONArray("apiList");
            if (apiList != null) {
                apiList.set(selectRow, apiInfo);
            }
            // If the config had no apiList, null is put back under that key.
            configJson.put("apiList", apiList);
            getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJson.toJSONString());
        }
    }

    /**
     * test_api_status holds the key of the control the user clicked (test_fail, test_ok or
     * operation_test). Showing it again restores the card to how it was before the test started.
     */
    private void setNoTestButtonStatus() {
        Integer apiRow = Integer.valueOf(getPageCache().get("test_api_row"));
        String testApiStatus = getPageCache().get("test_api_status");
        ((CardEntry) getControl("apientryentity")).setChildVisible(false, apiRow, new String[] {"testing"});
        ((CardEntry) getControl("apientryentity")).setChildVisible(true, apiRow, new String[] {testApiStatus});
    }

    /**
     * No operationId is available here, so the focused grid row is used. Status "0" and "1"
     * restore ok and fail, an empty status shows the test button again, and any other value leaves
     * the card as it is.
     */
    private void setOpenAPINOTestButtonStatus() {
        EntryGrid entryGrid = (EntryGrid)getControl("mcptoolentryentity");
        int row = entryGrid.getEntryState().getFocusRow();
        String status = (String) getModel().getValue("mcptool_test_status", row);
        if (StringUtils.equalsIgnoreCase(status, "0")) {
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(
                true, row, new String[] {"mcp_test_ok"});
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                "mcp_operation_test", "mcp_test_fail", "mcp_testing"});
        } else if (StringUtils.equalsIgnoreCase(status, "1")) {
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(
                true, row, new String[] {"mcp_test_fail" });
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                "mcp_operation_test", "mcp_test_ok", "mcp_testing"});
        } else if (StringUtils.isEmpty(status)) {
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(
                true, row, new String[] {"mcp_operation_test"});
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                "mcp_test_fail", "mcp_test_ok", "mcp_testing" });
        }
    }

    /**
     * Returns true if any key in apiInfo is absent or null in the old entry, or holds an unequal
     * value. Keys present only in the old entry are ignored.
     */
    private boolean checkApiChanged(JSONObject apiInfo, int selectRow, JSONArray apiList) {
        JSONObject apiOldData = apiList.getJSONObject(selectRow);
        boolean change = false;
        Set<Map.Entry<String, Object>> entries = apiInfo.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (null == apiOldData.get(entry.getKey())
                || !entry.getValue().equals(apiOldData.get(entry.getKey()))) {
                change = true;
                break;
            }
        }
        return change;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // These first keys are compared in lower case, while the later branches compare the key
        // exactly.
        if (StringUtils.lowerCase(key).equals("editapi")) {
            String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            int selectRow = getModel().getEntryCurrentRowIndex("apientryentity");
            // The row is kept in the page cache because the close callback runs in a later request
            // and needs to know which element to replace.
            getPageCache().put("editapi_row", selectRow + "");
            // OrderedField keeps the cached key order in the JSON passed to the modal form.
            JSONArray apiList = JSONObject.parseObject(configTag, Feature.OrderedField)
                .getJSONArray("apiList");

            JSONObject apiInfo = apiList.getJSONObject(selectRow);
            apiInfo.put("source", getPageCache().get("_tool_source_cache_"));
            // 弹出添加API页面
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("gai_tool_add_api");
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setCustomParam("apiInfo", apiInfo.toJSONString());
            lsp.setShowTitle(false);
            // The action id separates this edit from the add flow, which uses add_api_callback.
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "edit_api_callback"));
            getView().showForm(lsp);
        } else if (StringUtils.lowerCase(key).equals("deleteapi")) {
            int selectRow = getModel().getEntryCurrentRowIndex("apientryentity");
            // The operation id is read before the row is deleted, since selectRow refers to the
            // row removed next.
            String deleteOperationid =
                ((DynamicObject)getModel().getEntryEntity("apientryentity").get(selectRow)).getString("operationid");
            getModel().deleteEntryRow("apientryentity", selectRow);
            String configTag = "";
            DynamicObject toolDetail = (DynamicObject)getModel().getValue("tool_detail");
            // The config is looked up in this order: the cache by tool_number, then the cache by
            // the tool_detail number, then config_tag loaded from gai_tool.
            if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"))) {
                configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            } else {
                if (null == toolDetail || null == toolDetail.getPkValue()) {
                    getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29",
                        "ai-gai-plugin", new Object[0]));
                    return;
                } else {
                    if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number"))) {
                        configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
                    } else {
                        DynamicObject tool =
                            BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                        configTag = tool.getString("config_tag");
                    }
                }
            }
            JSONObject configJo = JSONObject.parseObject(configTag);
            JSONArray apiList = configJo.getJSONArray("apiList");
            // Every entry with this operationId is removed, not just the first.
            List<JSONObject> deleteApis = apiList.stream().filter(apiItem -> ((JSONObject)apiItem)
                .getString("operationId").equals(deleteOperationid))
                .map(apiItem -> (JSONObject)apiItem).collect(Collectors.toList());
            apiList.removeAll(deleteApis);
            // Here apiList is stored as a JSON string value rather than an array. fastjson's
            // getJSONArray parses such a string when the config is read again.
            configJo.put("apiList", apiList.toJSONString());
            // The config is written under the tool_detail number when present, which may be a
            // different key from the one it was read from.
            if (toolDetail != null) {
                getPageCache().put("gai_tool_config" + toolDetail.getString("number"), configJo.toJSONString());
            } else {
                getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJo.toJSONString());
            }
            int count = getModel().getEntryEntity("apientryentity").size();
            resetApiCount("apiconfig", count);
            if (count == 0) {
                getView().setVisible(false, new String[] {"api_entity_container"});
                getView().setVisible(true, new String[] {"api_empty_container"});
            }
        } else if (StringUtils.lowerCase(key).equals("test_fail") || StringUtils.lowerCase(key).equals("test_ok")
            || StringUtils.lowerCase(key).equals("operation_test")) {
            // All three test-state controls start the same test. The row and the clicked key are
            // cached so setNoTestButtonStatus can restore that control when no result comes back.
            int selectRow = getModel().getEntryCurrentRowIndex("apientryentity");
            ((CardEntry)getControl("apientryentity")).setChildVisible(false, selectRow,
                new String[] {"test_fail", "test_ok", "operation_test"});
            ((CardEntry)getControl("apientryentity")).setChildVisible(true, selectRow, new String[] {"testing"});
            getPageCache().put("test_api_row", selectRow + "");
            getPageCache().put("test_api_status", key);
            operaTestApi();
        } else if (StringUtils.lowerCase(key).equals("testing")) {
            // Clicking while testing reruns the test without overwriting the cached row and
            // status.
            operaTestApi();
        } else if ("vectorap_edit".equals(key)) {
            int selectRow = getModel().getEntryCurrentRowIndex("mcptoolentryentity");
            ((CardEntry)getControl("mcptoolentryentity")).setChildVisible(false, selectRow,
                new String[] {"mcptool_description"});
            ((CardEntry)getControl("mcptoolentryentity")).setChildVisible(false, selectRow,
                new String[] {"vectorap_edit"});
            ((CardEntry)getControl("mcptoolentryentity")).setChildVisible(true, selectRow,
                new String[] {"mcptool_description_edit"});
            getView().updateView("mcptool_description_edit", selectRow);
        } else if ("editmcp".equals(key)) {
            editMCP();
        } else if ("deleteopenapi".equals(key)) {
            int selectRow = getModel().getEntryCurrentRowIndex("mcptoolentryentity");
            String needDeleteOperationid =
                ((DynamicObject) getModel().getEntryEntity("mcptoolentryentity").get(selectRow)).getString("mcptool_operationid");
            String configTag = "";
            DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
            if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"))) {
                configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            }  else {
                if (null == toolDetail || null == toolDetail.getPkValue()) {
                    getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29",
                        "ai-gai-plugin", new Object[0]));
                    return;
                } else {
                    if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number"))) {
                        configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
                    } else {
                        DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                        configTag = tool.getString("config_tag");
                    }
                }
            }
            JSONObject configJo = JSONObject.parseObject(configTag);
            JSONArray apiList = configJo.getJSONArray("apiList");
            Optional<JSONObject> optional = apiList.stream()
                .filter(apiItem -> ((JSONObject)apiItem).getString("operationId")
                    .equals(needDeleteOperationid))
                .map(apiItem -> (JSONObject)apiItem)
                .findFirst();
            if (!optional.isPresent()) {
                getView().showTipNotification(ResManager.loadKDString("系统出错，未能找到当前操作的接口",
                    "GaiToolEditPlugin_46", "ai-gai-plugin", new Object[0]));
                return;
            }
            JSONObject deleteApi = optional.get();
            String toolIdStr = getPageCache().get("tool_id");
            // The reference check runs only when a tool_id is cached. Without one, the API is
            // removed without checking for references.
            if (toolIdStr != null && !toolIdStr.isEmpty()) {
                long toolId = Long.parseLong(toolIdStr);
                if (toolId <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("系统出错，未能找到当前操作的ToolId",
                        "GaiToolEditPlugin_48", "ai-gai-plugin", new Object[0]));
                    return;
                }
                Integer count = ToolUtils.queryRelationCount(toolId, deleteApi.getString("openApiId"));
                // 只要关系数据大于0，说明该数据正在被使用，无法删除
                if (count > 0) {
                    getView().showTipNotification(ResManager.loadKDString("当接口已经被引用时，无法删除",
                        "GaiToolEditPlugin_47", "ai-gai-plugin", new Object[0]));
                    return;
                }
            }
            // The row is deleted only after all checks pass, so a refused delete leaves the entry
            // and the config unchanged.
            getModel().deleteEntryRow("mcptoolentryentity", selectRow);
            // Only the first matching entry is removed.
            apiList.remove(deleteApi);
            configJo.put("apiList", apiList.toJSONString());
            if (toolDetail != null) {
                getPageCache().put("gai_tool_config" + toolDetail.getString("number"), configJo.toJSONString());
            } else {
                getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJo.toJSONString());
            }
            int count = getModel().getEntryEntity("mcptoolentryentity").size();
            resetApiCount("flexmcp", count);
            // When the last row goes, the view switches to the empty placeholder.
            if (count == 0) {
                getView().setVisible(true, new String[] {"flex_mcp_empty"});
                getView().setVisible(false, new String[]{"flex_mcp_not_empty"});
            }
        }
    }

    private void showAddApiForm() {

        // 检查是否已达到最大数量
        int currentCount = getCurrentApiCount();
        // One more API must still fit under the maximum.
        if (isExceedMaxApiCount(currentCount, 1)) {
            showMaxApiCountError();
            return;
        }

        // The current row count is the index a new row would take. With 3 rows, "3" is cached.
        int selectRow = getModel().getEntryRowCount("apientryentity");
        getPageCache().put("editapi_row", selectRow + "");
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("gai_tool_add_api");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "add_api_callback"));
        getView().showForm(lsp);
    }

}
