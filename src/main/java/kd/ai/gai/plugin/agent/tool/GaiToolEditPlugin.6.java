package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.lang3.StringUtils;

public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Fills the card's display description and its multilingual edit field from a description that
     * may be a JSONObject of language to text, a plain String, or an OrmLocaleValue. Any other
     * type, including null, leaves the row untouched.
     */
    private void setToolDescToEntry(Object description, int newEntryRow) {
        JSONObject descLocaleValue;
        if (description instanceof JSONObject) {
            descLocaleValue = (JSONObject) description;
        } else if (description instanceof String) {
            String descValue = (String) description;
            descLocaleValue = new JSONObject();
            // A plain string is stored under the current request language only.
            descLocaleValue.put(RequestContext.get().getLang().name(), descValue);
        } else if (description instanceof OrmLocaleValue) {
            OrmLocaleValue localeValue = (OrmLocaleValue) description;
            this.getModel().setValue("mcptool_description", localeValue.getLocaleValue(), newEntryRow);
            this.getModel().setValue("mcptool_description_edit", localeValue, newEntryRow);
            return;
        } else {
            return;
        }

        this.getModel().setValue("mcptool_description", MLUtils.getLocaleValue(descLocaleValue), newEntryRow);
        // The edit field's existing locale value is reused, so any languages already on the row
        // stay unless the incoming JSON overwrites them. Each JSON value is cast to String, so
        // every value must be a string.
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue("mcptool_description_edit", newEntryRow);
        descLocaleValue.forEach((x, y) -> ormLocaleValue.put(x, (String) y));
        this.getModel().setValue("mcptool_description_edit", ormLocaleValue, newEntryRow);
    }

    /**
     * Builds one card per API in configJson's apiList on the MCP tool entry. It then records the
     * API count and restores the auth panel. An absent or empty list hides the list containers and
     * shows only the empty placeholder.
     */
    private void buildInternalMCPToolList(JSONObject configJson) {
        JSONArray apiList = configJson.getJSONArray("apiList");
        int apiCount = 0;
        if (null == apiList || apiList.isEmpty()) {
            this.getView().setVisible(false, new String[]{
                    "api_entity_container",
                    "flex_mcp_not_empty",
                    "addopenapi"});
        } else {
            apiCount = apiList.size();
            this.getView().setVisible(false, new String[]{"flex_mcp_empty"});
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject apiInfo = apiList.getJSONObject(i);
                Object nameObj = apiInfo.get("name");
                String name = (nameObj instanceof OrmLocaleValue) ? nameObj.toString() : MLUtils.getLocaleValue(nameObj);
                // Falls back to the operationId when the localized name resolves to empty.
                name = StringUtils.isNotEmpty(name) ? name : apiInfo.getString("operationId");
                Long apiId = apiInfo.getLong("openApiId");
                // Parameter names come from the referenced custom API's body entries. If that
                // record is not found, the card shows no parameters.
                DynamicObject customapi = BusinessDataServiceHelper.loadSingleFromCache(apiId, "openapi_customapi");
                List<String> paramterNames = new ArrayList<>();
                if (null != customapi && customapi.getDynamicObjectCollection("bodyentryentity").size() > 0) {
                    DynamicObjectCollection bodyentryentity = customapi.getDynamicObjectCollection("bodyentryentity");
                    paramterNames = bodyentryentity.stream().map(v -> {
                        return v.getString("paramname");
                    }).collect(Collectors.toList());
                }

                int newEntryRow = this.getModel().createNewEntryRow("mcptoolentryentity");
                this.getModel().setValue("mcptool_name", name, newEntryRow);
                this.getModel().setValue("mcptool_operationid", apiInfo.getString("operationId"), newEntryRow);
                this.setToolDescToEntry(apiInfo.get("description"), newEntryRow);
                ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                        new String[]{"mcptool_status_ok", "mcptool_status_fail", "labelap1", "mcp_operation_test", "mcp_test_fail",
                                "mcp_test_ok", "mcp_testing", "editmcp"});
                CardEntry cardEntry = (CardEntry) this.getControl("mcptoolentryentity");
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                properties.put("bc", "#f2f6ff");
                String testStatus = apiInfo.getString("testStatus");
                this.getModel().initValue("mcptool_test_status", testStatus, newEntryRow);
                String enable = apiInfo.getString("enable");
                // The flag starts true for any non-empty value other than "0". The setValue below
                // then sets the final value by comparing against EnableEnum.YES, ignoring case.
                this.getModel().initValue("mcptool_enable", !StringUtils.isEmpty(enable) && !enable.equals("0"), newEntryRow);
                // Only "1" gets the highlighted background. Empty or any other value gets the grey
                // one.
                if (StringUtils.isNotEmpty(enable) && enable.equals("1")) {
                    properties.put("bc", "#f2f6ff");
                } else {
                    properties.put("bc", "#FAFAFA");
                }

                if (StringUtils.isEmpty(testStatus)) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow, new String[]{"mcp_operation_test"});
                }

                customProperties.put("mcpapicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), newEntryRow, customProperties);
                // The test status picks one indicator set. Empty shows only the test button, "0"
                // shows the success markers, and any other value shows the failure markers.
                if (StringUtils.isEmpty(testStatus)) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcptool_status_fail", "mcp_operation_test", "mcp_test_fail",
                                    "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow, new String[]{"mcp_operation_test"});
                } else if (testStatus.equals("0")) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow, new String[]{"mcptool_status_ok", "mcp_test_ok"});
                } else {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow, new String[]{"mcptool_status_fail", "mcp_test_fail"});
                }

                // This runs after initValue, so this comparison decides the switch that is shown.
                if (StringUtils.equalsIgnoreCase(enable, EnableEnum.YES.getKeyStr())) {
                    this.getModel().setValue("mcptool_enable", true, newEntryRow);
                } else {
                    this.getModel().setValue("mcptool_enable", false, newEntryRow);
                }

                // Only five parameter slots exist. With more than five parameters, the fifth slot
                // shows "..." instead of a name: 7 params fill slots 0-3 with names and slot 4
                // with "...", while exactly 5 fill all five. Unused slots are hidden.
                for (int p = 0; p < 5; ++p) {
                    if (p < paramterNames.size()) {
                        if (p == 4 && paramterNames.size() > 5) {
                            this.getModel().setValue("mcp_api_var_" + p, "...", newEntryRow);
                        } else {
                            String paramName = paramterNames.get(p);
                            this.getModel().setValue("mcp_api_var_" + p, paramName, newEntryRow);
                        }
                    } else {
                        ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow, new String[]{"mcp_api_var_" + p});
                    }
                }

                ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow, new String[]{"mcptool_description_edit"});
            }
        }
        // The whole config is cached per tool number, even when the API list is empty, so later
        // handlers on this page can read it back.
        this.getPageCache().put("gai_tool_config" + this.getModel().getValue("tool_number"), configJson.toJSONString());
        this.resetApiCount("flexmcp", apiCount);
        showAuthInfo(configJson);
    }

    /**
     * Same as the three-argument form, with the header left unbuilt.
     */
    private void buildRESTfulApiList(JSONObject configJson, Boolean ispreset) {
        this.buildRESTfulApiList(configJson, ispreset, Boolean.FALSE);
    }

    /**
     * Builds the RESTful API cards from configJson. A non-empty url is copied to the form, the
     * auth panel is restored, the header is built when buildHeader is true, and preset lock-down
     * is applied last. ispreset and buildHeader are unboxed, so neither may be null.
     */
    private void buildRESTfulApiList(JSONObject configJson, Boolean ispreset, Boolean buildHeader) {
        JSONArray apiList = configJson.getJSONArray("apiList");
        if (StringUtils.isNotEmpty(configJson.getString("url"))) {
            this.getModel().setValue("too_url", configJson.getString("url"));
        }

        int apiCount = 0;
        if (null != apiList && apiList.size() > 0) {
            apiCount = apiList.size();
            this.getView().setVisible(false, new String[]{"api_empty_container"});

            for (int i = 0; i < apiList.size(); ++i) {
                JSONObject apiInfo = apiList.getJSONObject(i);
                String apiname = MLUtils.getLocaleValue(apiInfo.get("name"));
                String apidescription = MLUtils.getLocaleValue(apiInfo.get("description"));
                String testStatus = apiInfo.getString("testStatus");
                String enable = apiInfo.getString("enable");
                // Every API entry is expected to carry an inputParams object, because its keys are
                // read directly as the parameter names.
                JSONObject inputParams = apiInfo.getJSONObject("inputParams");
                List<String> paramterNames = inputParams.keySet().stream().collect(Collectors.toList());
                int newEntryRow = this.getModel().createNewEntryRow("apientryentity");
                this.getModel().setValue("textfield1", ResManager.loadKDString("测试", "GaiToolEditPlugin_17", "ai-gai-plugin"), newEntryRow);
                this.getModel().setValue("textfield11", ResManager.loadKDString("测试", "GaiToolEditPlugin_17", "ai-gai-plugin"), newEntryRow);
                this.getModel().setValue("textfield111", ResManager.loadKDString("测试", "GaiToolEditPlugin_17", "ai-gai-plugin"), newEntryRow);
                this.getModel().setValue("apiname", apiname, newEntryRow);
                this.getModel().setValue("operationid", apiInfo.getString("operationId"), newEntryRow);
                this.getModel().setValue("apidescription", apidescription, newEntryRow);
                this.getModel().setValue("test_status", testStatus, newEntryRow);
                CardEntry cardEntry = (CardEntry) this.getControl("apientryentity");
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                if (StringUtils.isNotEmpty(enable) && enable.equals("1")) {
                    properties.put("bc", "#f2f6ff");
                } else {
                    properties.put("bc", "#FAFAFA");
                }

                customProperties.put("apicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), newEntryRow, customProperties);
                // The enable switch can only be true for an API whose test status is "0". Failed
                // or untested APIs are always switched off, whatever their stored enable value.
                if ("0".equals(testStatus)) {
                    this.getModel().setValue("enable", !StringUtils.isEmpty(enable) && !enable.equals("0"), newEntryRow);
                    ((CardEntry) this.getControl("apientryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"apistatusfail", "operation_test", "test_fail", "testing"});
                } else if (StringUtils.isNotEmpty(testStatus)) {
                    ((CardEntry) this.getControl("apientryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"apistatus_ok", "operation_test", "test_ok", "testing"});
                    this.getModel().setValue("enable", false, newEntryRow);
                } else {
                    ((CardEntry) this.getControl("apientryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"apistatusfail", "apistatus_ok", "test_fail", "test_ok", "testing"});
                    this.getModel().setValue("enable", false, newEntryRow);
                }

                // Same five-slot rule as the MCP cards. With 6 inputParams, slots 0-3 hold names
                // and slot 4 holds "...". With 2, slots 2-4 are hidden.
                for (int p = 0; p < 5; ++p) {
                    if (p < paramterNames.size()) {
                        if (p == 4 && paramterNames.size() > 5) {
                            this.getModel().setValue("api_var_" + p, "...", newEntryRow);
                        } else {
                            String paramName = paramterNames.get(p);
                            this.getModel().setValue("api_var_" + p, paramName, newEntryRow);
                        }
                    } else {
                        ((CardEntry) this.getControl("apientryentity")).setChildVisible(false, newEntryRow, new String[]{"api_var_" + p});
                    }
                }
            }
        } else {
            // With no APIs, the list container and its toolbar item are hidden, but the count is
            // still reset to 0 below.
            this.getView().setVisible(false, new String[]{"api_entity_container", "advconbaritemap3"});
        }

        this.resetApiCount("apiconfig", apiCount);
        showAuthInfo(configJson);
        if (buildHeader) {
            this.buildHeader(configJson);
        }

        this.apiPreset(ispreset);
    }

    /**
     * For preset tools, locks the toolbar item and the service and action pickers so they cannot
     * be edited. Nothing changes when ispreset is false.
     */
    private void cosmicActionPreset(Boolean ispreset) {
        if (ispreset) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"baritemap"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"serviceapp", "servicename", "actionname", "inputtree", "outputtree", "advcontoolbarap4", "advcontoolbarap5"});
        }
    }

    /**
     * For preset tools, disables editing, deleting and the auth settings on the API list. ispreset
     * is unboxed, so it must not be null.
     */
    private void apiPreset(Boolean ispreset) {
        if (ispreset) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"editapi", "deleteapi", "buttonap1", "authinfo"});
        }
    }

    /**
     * Restores the auth selector and the matching panel from a saved config. The sub-config key
     * for the chosen type must hold a JSON string. Stored secrets are decoded before being put on
     * the form.
     */
    private void showAuthInfo(JSONObject configTag) {
        // The action containers are hidden on every call, whatever the auth type.
        this.getView().setVisible(false, new String[]{"actionvarcontainer", "actioncontainer"});
        if (StringUtils.isNotEmpty(configTag.getString("authtype"))) {
            String authtype = configTag.getString("authtype");
            this.getModel().setValue("auth_selector", authtype);
            switch (authtype) {
                case "cosmic_access_token":
                    this.selectCosmicAccessToken();
                    JSONObject cosmicAccessTokenConfig = JSONObject.parseObject(configTag.getString("cosmicAccessTokenConfig"));
                    this.getModel().setValue("cosmic_client_id", cosmicAccessTokenConfig.getString("client_id"));
                    this.getModel().setValue("cosmic_client_secret", ToolUtils.decoderToolAuthSecret(cosmicAccessTokenConfig.getString("client_secret")));
                    this.getModel().setValue("cosmic_username", cosmicAccessTokenConfig.getString("username"));
                    this.getModel().setValue("cosmic_accountid", cosmicAccessTokenConfig.getString("accountId"));
                    this.getModel().setValue("cosmic_token_url", cosmicAccessTokenConfig.getString("token_url"));
                    break;
                case "oauth":
                    this.selectOAuth();
                    JSONObject oauthConfig = JSONObject.parseObject(configTag.getString("oauthConfig"));
                    this.getModel().setValue("client_id", oauthConfig.getString("client_id"));
                    this.getModel().setValue("client_secret", ToolUtils.decoderToolAuthSecret(oauthConfig.getString("client_secret")));
                    this.getModel().setValue("token_url", oauthConfig.getString("token_url"));
                    this.getModel().setValue("scope", oauthConfig.getString("scope"));
                    this.getModel().setValue("authorization_url", oauthConfig.getString("authorization_url"));
                    break;
                case "service":
                    this.selectServiceAuth();
                    JSONObject serviceConfig = JSONObject.parseObject(configTag.getString("serviceConfig"));
                    this.getModel().setValue("key_selector", serviceConfig.getString("location"));
                    this.getModel().setValue("param_name", serviceConfig.getString("paramName"));
                    this.getModel().setValue("param_value", ToolUtils.decoderToolAuthSecret(serviceConfig.getString("paramValue")));
                    break;
                // "noauth", any unrecognised type and a missing authtype all end with every auth
                // panel hidden.
                case "noauth":
                default:
                    this.selectNOauth();
                    break;
            }
        } else {
            this.selectNOauth();
        }

    }

    /**
     * Writes the form's auth settings into configJo, the inverse of showAuthInfo. Secrets are
     * encoded before storing, so showAuthInfo must decode them when reading back.
     */
    private void buildAuthInfo(JSONObject configJo) {
        this.getView().setVisible(false, new String[]{"actionvarcontainer", "actioncontainer"});
        String authType = (String) this.getModel().getValue("auth_selector");
        if (StringUtils.isNotEmpty(authType)) {
            configJo.put("authtype", authType);
            switch (authType) {
                case "cosmic_access_token":
                    JSONObject cosmicAccessTokenConfig = new JSONObject();
                    cosmicAccessTokenConfig.put("client_id", this.getModel().getValue("cosmic_client_id"));
                    cosmicAccessTokenConfig.put("client_secret", ToolUtils.encoderToolAuthSecret((String) this.getModel().getValue("cosmic_client_secret")));
                    cosmicAccessTokenConfig.put("username", this.getModel().getValue("cosmic_username"));
                    cosmicAccessTokenConfig.put("accountId", this.getModel().getValue("cosmic_accountid"));
                    cosmicAccessTokenConfig.put("token_url", this.getModel().getValue("cosmic_token_url"));
                    configJo.put("cosmicAccessTokenConfig", cosmicAccessTokenConfig);
                    break;
                case "oauth":
                    JSONObject oauthConfig = new JSONObject();
                    oauthConfig.put("client_id", this.getModel().getValue("client_id"));
                    oauthConfig.put("client_secret", ToolUtils.encoderToolAuthSecret((String) this.getModel().getValue("client_secret")));
                    oauthConfig.put("token_url", this.getModel().getValue("token_url"));
                    oauthConfig.put("scope", this.getModel().getValue("scope"));
                    oauthConfig.put("authorization_url", this.getModel().getValue("authorization_url"));
                    configJo.put("oauthConfig", oauthConfig);
                    break;
                case "service":
                    this.selectServiceAuth();
                    JSONObject serviceConfig = new JSONObject();
                    serviceConfig.put("location", this.getModel().getValue("key_selector"));
                    serviceConfig.put("paramName", this.getModel().getValue("param_name"));
                    serviceConfig.put("paramValue", ToolUtils.encoderToolAuthSecret((String) this.getModel().getValue("param_value")));
                    configJo.put("serviceConfig", serviceConfig);
                    break;
                case "noauth":
                default:
                    this.selectNOauth();
                    break;
            }
        } else {
            // An empty selector is saved explicitly as "noauth" so a later load resolves to the
            // no-auth panel.
            configJo.put("authtype", "noauth");
            this.selectNOauth();
        }

    }

    /**
     * Each select method shows at most one of the three auth panels and hides the other two.
     */
    private void selectOAuth() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"openapi_ap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"serviceauth_ap", "cosmic_at_ap"});
    }

    private void selectNOauth() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"serviceauth_ap", "openapi_ap", "cosmic_at_ap"});
    }

    private void selectServiceAuth() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"openapi_ap", "cosmic_at_ap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"serviceauth_ap"});
    }

    private void selectCosmicAccessToken() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"cosmic_at_ap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"serviceauth_ap", "openapi_ap"});
    }

}
