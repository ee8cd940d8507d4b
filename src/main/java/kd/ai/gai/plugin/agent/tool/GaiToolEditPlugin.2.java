package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.service.tool.handler.RestfulApiToolHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import org.apache.commons.lang3.StringUtils;

/**
 * Edit-form plugin for a tool. It keeps the tool's working config as a JSON string in the page
 * cache under "gai_tool_config" plus the tool number, and each handler below reads that config,
 * changes it and writes it back.
 */
public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Entry that holds the request header rows copied into "headerList" when the config is first
     * built.
     */
    private static final String entryentity = "headerentryentity";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is handled, and its row index locates the row in entry
        // fields.
        ChangeData data = e.getChangeSet()[0];
        JSONObject configTag = new JSONObject();
        String configTagStr = this.getPageCache().get("gai_tool_config" + this.getModel().getValue("tool_number"));
        // With no cached config yet, a fresh one is built from the form: "too_url" is used if set,
        // otherwise "mcp_url", auth starts as no-auth, and headers are added only when rows exist.
        if (StringUtils.isEmpty(configTagStr)) {
            String url = (String) this.getModel().getValue("too_url");
            String mcpUrl = (String) this.getModel().getValue("mcp_url");
            configTag.put("url", StringUtils.isNotEmpty(url) ? url : mcpUrl);
            configTag.put("authtype", AuthType.NO_AUTH.getType());
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(GaiToolEditPlugin.entryentity);
            if (entryentity.size() > 0) {
                JSONArray headerlist = new JSONArray();
                for (int i = 0; i < entryentity.size(); ++i) {
                    DynamicObject entity = (DynamicObject) entryentity.get(i);
                    JSONObject headerParam = new JSONObject();
                    headerParam.put("key", entity.getString("header_key"));
                    headerParam.put("value", entity.getString("header_value"));
                    headerlist.add(headerParam);
                }
                configTag.put("headerList", headerlist);
            }
        } else {
            configTag = JSONObject.parseObject(configTagStr);
        }
        // On an auth type switch, a stored sub-config for that type wins and is copied into the
        // form fields. Only when none exists are the other two auth sub-configs dropped and a new
        // one taken from the current field values.
        if (propertyName.equals("auth_selector") && null != data.getNewValue()) {
            switch (data.getNewValue().toString()) {
                case "oauth" -> {
                    this.selectOAuth();
                    if (configTag.containsKey("oauthConfig")) {
                        JSONObject oauthConfig = JSONObject.parseObject(configTag.getString("oauthConfig"));
                        this.getModel().setValue("client_id", oauthConfig.getString("client_id"));
                        this.getModel().setValue("client_secret", oauthConfig.getString("client_secret"));
                        this.getModel().setValue("token_url", oauthConfig.getString("token_url"));
                        this.getModel().setValue("scope", oauthConfig.getString("scope"));
                        this.getModel().setValue("authorization_url", oauthConfig.getString("authorization_url"));
                    } else {
                        configTag.remove("cosmicAccessTokenConfig");
                        configTag.remove("serviceConfig");
                        JSONObject oauthConfig = new JSONObject();
                        oauthConfig.put("client_id", this.getModel().getValue("client_id"));
                        oauthConfig.put("client_secret", this.getModel().getValue("client_secret"));
                        oauthConfig.put("token_url", this.getModel().getValue("token_url"));
                        oauthConfig.put("scope", this.getModel().getValue("scope"));
                        oauthConfig.put("authorization_url", this.getModel().getValue("authorization_url"));
                        configTag.put("oauthConfig", oauthConfig);
                    }
                }
                case "cosmic_access_token" -> {
                    this.selectCosmicAccessToken();
                    if (configTag.containsKey("cosmicAccessTokenConfig")) {
                        JSONObject cosmicAccessTokenConfig = JSONObject
                                .parseObject(configTag.getString("cosmicAccessTokenConfig"));
                        this.getModel().setValue("cosmic_client_id", cosmicAccessTokenConfig.getString("client_id"));
                        this.getModel().setValue("cosmic_client_secret",
                                cosmicAccessTokenConfig.getString("client_secret"));
                        this.getModel().setValue("cosmic_username", cosmicAccessTokenConfig.getString("username"));
                        this.getModel().setValue("cosmic_accountid", cosmicAccessTokenConfig.getString("accountId"));
                        this.getModel().setValue("cosmic_token_url", cosmicAccessTokenConfig.getString("token_url"));
                    } else {
                        configTag.remove("oauthConfig");
                        configTag.remove("serviceConfig");
                        JSONObject cosmicAccessTokenConfig = new JSONObject();
                        cosmicAccessTokenConfig.put("client_id", this.getModel().getValue("cosmic_client_id"));
                        cosmicAccessTokenConfig.put("client_secret", this.getModel().getValue("cosmic_client_secret"));
                        cosmicAccessTokenConfig.put("username", this.getModel().getValue("cosmic_username"));
                        cosmicAccessTokenConfig.put("accountId", this.getModel().getValue("cosmic_accountid"));
                        cosmicAccessTokenConfig.put("token_url", this.getModel().getValue("cosmic_token_url"));
                        configTag.put("cosmicAccessTokenConfig", cosmicAccessTokenConfig);
                    }
                }
                case "service" -> {
                    this.selectServiceAuth();
                    if (configTag.containsKey("serviceConfig")) {
                        JSONObject serviceConfig = JSONObject.parseObject(configTag.getString("serviceConfig"));
                        this.getModel().setValue("key_selector", serviceConfig.getString("location"));
                        this.getModel().setValue("param_name", serviceConfig.getString("paramName"));
                        this.getModel().setValue("param_value", serviceConfig.getString("paramValue"));
                    } else {
                        configTag.remove("oauthConfig");
                        configTag.remove("cosmicAccessTokenConfig");
                        JSONObject serviceConfig = new JSONObject();
                        serviceConfig.put("location", this.getModel().getValue("key_selector"));
                        serviceConfig.put("paramName", this.getModel().getValue("param_name"));
                        serviceConfig.put("paramValue", this.getModel().getValue("param_value"));
                        configTag.put("serviceConfig", serviceConfig);
                    }
                }
                // Any other auth value just changes the field layout, and no sub-config is created
                // or removed.
                default -> this.selectNOauth();
            }
            // The authtype value is recorded after the branch, so "authtype" always follows the
            // selector even for the default case.
            configTag.put("authtype", data.getNewValue().toString());
        }
        else if (propertyName.equals("cosmic_client_id") && null != data.getNewValue()) {
            // The field edits below assume the matching sub-config is already in the config. It is
            // created when auth_selector is switched to that type.
            configTag.getJSONObject("cosmicAccessTokenConfig").put("client_id", data.getNewValue());
        }
        else if (propertyName.equals("cosmic_client_secret") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("client_secret", data.getNewValue());
        }
        else if (propertyName.equals("cosmic_username") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("username", data.getNewValue());
        }
        else if (propertyName.equals("cosmic_accountid") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("accountId", data.getNewValue());
        }
        else if (propertyName.equals("cosmic_token_url") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("token_url", data.getNewValue());
        }
        else if (propertyName.equals("client_id") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("client_id", data.getNewValue());
        }
        else if (propertyName.equals("client_secret") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("client_secret", data.getNewValue());
        }
        else if (propertyName.equals("token_url") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("token_url", data.getNewValue());
        }
        else if (propertyName.equals("scope") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("scope", data.getNewValue());
        }
        else if (propertyName.equals("authorization_url") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("authorization_url", data.getNewValue());
        }
        else if (propertyName.equals("key_selector") && null != data.getNewValue()) {
            configTag.getJSONObject("serviceConfig").put("location", data.getNewValue());
        }
        else if (propertyName.equals("param_name") && null != data.getNewValue()) {
            configTag.getJSONObject("serviceConfig").put("paramName", data.getNewValue());
        }
        else if (propertyName.equals("param_value") && null != data.getNewValue()) {
            configTag.getJSONObject("serviceConfig").put("paramValue", data.getNewValue());
        }
        else if (propertyName.equals("mcp_url") && null != data.getNewValue()) {
            // Both "mcp_url" and "url" write the same "url" key, so the later edit wins.
            configTag.put("url", data.getNewValue());
        }
        else if (propertyName.equals("url") && null != data.getNewValue()) {
            configTag.put("url", data.getNewValue());
        }
        else if (propertyName.equals("enable") && (Boolean) data.getNewValue()) {
            int selectRow = data.getRowIndex();
            String testStatus = this.getModel().getEntryEntity("apientryentity").get(selectRow).getString("test_status");
            if (testStatus.equals("1")) {
                String message = ResManager.loadKDString("启用失败，api测试不通过。", "GaiToolEditPlugin_11",
                        "ai-gai-plugin", new Object[0]);
                this.getModel().getEntryEntity("apientryentity").get(selectRow).set("enable", false);
                this.getView().updateView("enable", selectRow);
                this.getView().showErrorNotification(message);
            } else if (!StringUtils.equalsIgnoreCase(testStatus, "0")) {
                this.getModel().getEntryEntity("apientryentity").get(selectRow).set("enable", false);
                this.getView().updateView("enable", selectRow);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("启用失败，测试通过后才能启用。", "GaiToolEditPlugin_7", "ai-gai-plugin", new Object[0]));
            } else {
                // An enabled card gets a light blue background (#f2f6ff), and a disabled card goes
                // back to #FAFAFA below.
                CardEntry cardEntry = this.getControl("mcptoolentryentity");
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                properties.put("bc", "#f2f6ff");
                customProperties.put("apicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
            }
        } else if (propertyName.equals("enable") && !(Boolean) data.getNewValue()) {
            int selectRow = data.getRowIndex();
            CardEntry cardEntry = this.getControl("mcptoolentryentity");
            Map<String, Object> customProperties = new HashMap<>();
            Map<String, String> properties = new HashMap<>();
            properties.put("bc", "#FAFAFA");
            customProperties.put("apicardcontainer", properties);
            cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
        } else if (propertyName.equals("mcptool_enable") && (Boolean) data.getNewValue()) {
            int selectRow = data.getRowIndex();
            Boolean success = true;
            if (!this.getModel().getValue("tool_type").equals(ToolConstant.ToolType.INTERNAL_MCP.getTypeName())) {
                String testStatus = this.getModel().getEntryEntity("mcptoolentryentity").get(selectRow).getString("mcptool_test_status");
                if (!StringUtils.equalsIgnoreCase(testStatus, "0")) {
                    this.getModel().getEntryEntity("mcptoolentryentity").get(selectRow).set("mcptool_enable", false);
                    this.getView().updateView("mcptool_enable", selectRow);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("启用失败，测试通过后才能启用。", "GaiToolEditPlugin_7", "ai-gai-plugin", new Object[0]));
                    success = false;
                } else {
                    CardEntry cardEntry = this.getControl("mcptoolentryentity");
                    Map<String, Object> customProperties = new HashMap<>();
                    Map<String, String> properties = new HashMap<>();
                    properties.put("bc", "#f2f6ff");
                    customProperties.put("mcpapicardcontainer", properties);
                    cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
                }
            }
            if (success) {
                this.saveMcpTestAndEnableToConfig(configTag, selectRow);
            }
        } else if (propertyName.equals("mcptool_enable") && !(Boolean) data.getNewValue()) {
            int selectRow = data.getRowIndex();
            CardEntry cardEntry = this.getControl("mcptoolentryentity");
            Map<String, Object> customProperties = new HashMap<>();
            Map<String, String> properties = new HashMap<>();
            properties.put("bc", "#FAFAFA");
            customProperties.put("mcpapicardcontainer", properties);
            cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
            this.saveMcpTestAndEnableToConfig(configTag, selectRow);
        } else if (propertyName.equals("tool_name") && null != data.getNewValue()
                && StringUtils.isEmpty(((String) this.getModel().getValue("picture")))) {
            // 工具图标为空时处理图标
            this.handleImageForSelectedProgramme();
        }
        else if (propertyName.equals("input_var_type")) {
            // Moving a type to object or array<object> adds a child row under the focused row.
            // Moving away from these types removes the focused row's whole subtree but keeps the
            // focused row.
            String newValue = data.getNewValue().toString();
            // 新类型是否为object或array<object>
            boolean toObj = StringUtils.isNotEmpty(newValue)
                    && ("object".equals(newValue.toLowerCase()) || "array<object>".equals(newValue.toLowerCase()));
            TreeEntryGrid inputtreeEntryGrid = this.getControl("inputtree");
            // 原类型是否为object或array<object>
            boolean fromObj = null != data.getOldValue() && StringUtils.isNotEmpty(data.getOldValue().toString())
                    && ("object".equals(data.getOldValue().toString())
                            || "array<object>".equals(data.getOldValue().toString()));
            // Expanding the row shows the newly inserted child.
            if (toObj && !fromObj) {// input_var_type原先类型不是object，现在改为object
                int row = inputtreeEntryGrid.getEntryState().getFocusRow();
                this.getModel().insertEntryRow("inputtree", row);
                inputtreeEntryGrid.expand(row);
            } else if (!toObj && fromObj) {// input_var_type原先类型是object，现在改为非object
                int row = inputtreeEntryGrid.getEntryState().getFocusRow();
                DynamicObjectCollection inputArrays = this.getModel().getEntryEntity("inputtree");
                // Groups every row by parent id, so each node's children can be found without
                // rescanning the entry.
                Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
                for (DynamicObject input : inputArrays) {
                    if (null == pidMap.get(input.getLong("pid"))) {
                        List<DynamicObject> list = new ArrayList<>();
                        list.add(input);
                        pidMap.put(input.getLong("pid"), list);
                    } else {
                        pidMap.get(input.getLong("pid")).add(input);
                    }
                }
                // The focused row is passed as the kept row, so deleteChildTree removes only its
                // descendants.
                DynamicObject deleteObj = inputArrays.get(row);
                this.deleteChildTree(pidMap, deleteObj, "inputtree", row);
            }
        }
        else if (propertyName.equals("output_var_type")) {
            String newValue = data.getNewValue().toString();
            // 新类型是否为object或array<object>
            boolean toObj = StringUtils.isNotEmpty(newValue)
                    && ("object".equals(newValue.toLowerCase()) || "array<object>".equals(newValue.toLowerCase()));
            TreeEntryGrid outputtreeEntryGrid = this.getControl("outputtree");
            // 原类型是否为object或array<object>
            boolean fromObj = null != data.getOldValue() && StringUtils.isNotEmpty(data.getOldValue().toString())
                    && ("object".equals(data.getOldValue().toString())
                            || "array<object>".equals(data.getOldValue().toString()));
            if (toObj && !fromObj) {// output_var_type原先类型不是object，现在改为object
                int row = outputtreeEntryGrid.getEntryState().getFocusRow();
                this.getModel().insertEntryRow("outputtree", row);
                outputtreeEntryGrid.expand(row);
            } else if (!toObj && fromObj) {// output_var_type原先类型是object，现在改为非object
                int row = outputtreeEntryGrid.getEntryState().getFocusRow();
                DynamicObjectCollection inputArrays = this.getModel().getEntryEntity("outputtree");
                Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
                for (DynamicObject input : inputArrays) {
                    if (null == pidMap.get(input.getLong("pid"))) {
                        List<DynamicObject> list = new ArrayList<>();
                        list.add(input);
                        pidMap.put(input.getLong("pid"), list);
                    } else {
                        pidMap.get(input.getLong("pid")).add(input);
                    }
                }
                DynamicObject deleteObj = inputArrays.get(row);
                this.deleteChildTree(pidMap, deleteObj, "outputtree", row);
            }
        }
        else if (propertyName.equals("mcptool_description_edit")) {
            // Finishing a description edit hides the editor and shows the display field and
            // "vectorap_edit" again. The locale text is then copied into the display field for the
            // current card row.
            int selectRow = this.getModel().getEntryCurrentRowIndex("mcptoolentryentity");
            ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, selectRow,
                    "mcptool_description");
            ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, selectRow, "vectorap_edit");
            ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, selectRow,
                    "mcptool_description_edit");
            OrmLocaleValue descLocalValue = (OrmLocaleValue) this.getModel().getValue("mcptool_description_edit",
                    selectRow);
            this.getModel().getEntryEntity("mcptoolentryentity").get(selectRow).set("mcptool_description",
                    descLocalValue.getLocaleValue());
            this.getView().updateView("mcptool_description", selectRow);
            // API list items are matched to card rows by position. The bounds check skips rows
            // that have no config entry, and the full locale value object is stored, not just its
            // text.
            JSONArray apiList = configTag.getJSONArray("apiList");
            if (apiList != null && apiList.size() > selectRow) {
                JSONObject api = (JSONObject) apiList.get(selectRow);
                if (api != null) {
                    api.put("description", descLocalValue);
                }
            }
        }
        // The config is written back after every property change, including ones no branch
        // handled. So the first event also stores the config built from the form.
        this.getPageCache().put("gai_tool_config" + this.getModel().getValue("tool_number"),
                configTag.toJSONString());
    }

    /**
     * 递归删除树状参数
     * @param pidMap 参数的父id和子节点列表
     * @param deleteObj 删除的参数实体
     * @param entryKey 录入实体id
     * @param exceptRow 要保留的行
     */
    private void deleteChildTree(Map<Long, List<DynamicObject>> pidMap, DynamicObject deleteObj, String entryKey,
                                 int exceptRow) {
            // Walks the subtree depth-first and deletes the rows found under deleteObj. The value
            // at property index 1 is treated as a 1-based row number, so for example 3 deletes row
            // index 2.
            if (pidMap.get(deleteObj.getLong("id")) != null) {
            List<DynamicObject> list = pidMap.get(deleteObj.getLong("id"));
            // Children are visited last to first, so rows with higher indexes go before lower
            // ones. This keeps the stored row numbers of rows not yet deleted pointing at the
            // right rows.
            for (int i = list.size() - 1; i >= 0; i--) {
                DynamicObject input = list.get(i);
                List<DynamicObject> childList = pidMap.get(input.getLong("id"));
                if (null != childList) {
                    // A child that has its own children is cleared recursively, and the recursive
                    // call then deletes the child itself.
                    this.deleteChildTree(pidMap, input, entryKey, exceptRow);
                } else {
                    this.getModel().deleteEntryRow(entryKey, input.getInt(1) - 1);
                }
            }
        }
        // Every node is deleted after its descendants except the row passed as exceptRow, which
        // keeps the top of the tree.
        if (exceptRow != deleteObj.getInt(1) - 1) {
            this.getModel().deleteEntryRow(entryKey, deleteObj.getInt(1) - 1);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (action) {
            case "afterTestRestfulApiCallback":
                if (returnData != null) {
                    JSONObject testRestfulApiData = (JSONObject) returnData;
                    this.afterTestRestfulApiCallback(testRestfulApiData);
                } else {
                    this.setNoTestButtonStatus();
                }
                break;
            case "afterTestMcpToolCallback":
                // The MCP test handler also receives null, so it must handle a dialog closed
                // without a result.
                JSONObject testMcpData = returnData == null ? null : (JSONObject) returnData;
                this.afterTestMcpToolCallback(testMcpData);
                break;
            case "select_openapi_callback":
                if (returnData != null) {
                    ListSelectedRowCollection selectRows = (ListSelectedRowCollection) returnData;
                    // Primary keys of the chosen OpenAPI rows are expected to be Long values.
                    List<Long> apiIds = new ArrayList<>(0);
                    selectRows.forEach(row -> {
                        apiIds.add((Long) row.getPrimaryKeyValue());
                    });
                    this.afterSelectOpenApiCallback(apiIds);
                }
                break;
            case "mcp_tool_detail_callback":
                this.afterMcpToolDetailCallback(returnData);
                break;
            case "edit_api_callback":
            // Editing and adding an API share one handler, and the target row comes from the page
            // cache.
            case "add_api_callback":
                this.afterEditRestfulApiCallback(returnData);
                break;
            case "afterImportRestfulAPICallback":
                if (returnData != null) {
                    JSONObject info = (JSONObject) returnData;
                    this.handlerImportToolFromSwagger(info);
                }
                break;
        }
    }
    /**
     * Applies the result of the add or edit API dialog to the config and rebuilds the API list. It
     * does nothing when no row was recorded in "editapi_row".
     */
    private void afterEditRestfulApiCallback(Object returnData) {
        String editApiRowStr = this.getPageCache().get("editapi_row");
        if (editApiRowStr == null) {
            return;
        }
        int selectRow = Integer.parseInt(this.getPageCache().get("editapi_row"));
        // The stored row is cleared before the null check, so a cancelled dialog cannot leave a
        // stale row for the next callback.
        this.getPageCache().remove("editapi_row");
        if (returnData == null) {
            return;
        }
        JSONObject apiInfo = (JSONObject) returnData;
        String configTag = this.getPageCache().get("gai_tool_config" + this.getModel().getValue("tool_number"));
        JSONObject configJson = JSONObject.parseObject(configTag);
        // When no config is cached, start from an empty config.
        if (null == configJson) {
            configJson = new JSONObject();
        }
        try {
            // addNewApi updates configJson in place, and the form is refreshed only when it
            // reports a change.
            Boolean isChanged = new RestfulApiToolHandler().addNewApi(configJson, apiInfo, selectRow);
            if (isChanged) {
                int size = this.getModel().getEntryEntity("apientryentity").size();
                // Deleting index 0 size times empties the entry, however the rows shift, before it
                // is rebuilt from the config.
                for (int i = 0; i < size; i++) {
                    this.getModel().deleteEntryRow("apientryentity", 0);
                }
                this.getView().setVisible(false, new String[] { "api_empty_container" });
                this.getView().setVisible(true, new String[] { "api_entity_container", "advconbaritemap3" });
                this.buildRESTfulApiList(configJson, false);
                this.getPageCache().put("gai_tool_config" + this.getModel().getValue("tool_number"),
                        configJson.toJSONString());
                // Marks the form as changed, since the API list lives only in the cached config.
                this.getView().getModel().setDataChanged(true);
            }
        } catch (KDBizException e) {
            // On a business error the message is shown and the cached config and the list stay as
            // they were.
            this.getView().showErrorNotification(e.getMessage());
        }
    }

}
