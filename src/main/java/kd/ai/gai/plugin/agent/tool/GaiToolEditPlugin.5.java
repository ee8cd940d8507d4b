package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * 工具编辑插件
 */
public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    // 删除Api标识
    private static final String deleteapi = "deleteapi";

    //根据工具类型隐藏按钮
    private void initToolFieldVisiable(String toolType) {
        // This is only reached for preset tools. Their basic information cannot be edited on this
        // page.
        this.getView().setEnable(false, new String[]{"basicinfocontainer", "picture", "tool_type", "tool_number", "tool_name", "tool_description", "tool_group", "too_url", "mcp_url", "tool_cloud", "auth_selector", "illustrate"});

        //隐藏不用的字段
        if (ToolConstant.ToolType.RESTFUL_API.getType().equals(StringUtils.lowerCase(toolType))) {
            //restful api需要置灰一键导入中的相关字段
            this.getView().setEnable(false, new String[]{"headerentryentity", "param_name", "key_selector"});
            //新增header等crud的操作不能使用
            this.getView().setVisible(false, new String[]{"add_header", "delete_header", "advconbaritemap3", deleteapi});
            //操作的按钮变化
            Map<String, Object> deleteapi = new HashMap<>(0);
            // This local map shadows the class constant. The control key is therefore passed as a
            // literal on the next line.
            deleteapi.put("vi", false);
            this.getView().updateControlMetadata("deleteapi", deleteapi);
            Map<String, Object> editapi = new HashMap<>(0);
            Map<String, Object> data = new HashMap<>(0);
            // The map is stored before it is filled. The later put still reaches the metadata,
            // because editapi holds the same map object. Only zh_CN text is replaced.
            editapi.put("text", data);
            data.put("zh_CN", ResManager.loadKDString("查看", "GaiToolEditPlugin_15173684", "ai-gai-plugin"));
            this.getView().updateControlMetadata("editapi", editapi);
        } else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setVisible(false, new String[]{"advconbaritemap12"});
            this.getView().setEnable(false, new String[]{"key_selector", "param_name"});
            setDescriptionEditHidden();
        } else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setVisible(false, new String[]{"addopenapi", "buttonap21"});
            setDescriptionEditHidden();
        }
        //内置工具的查看
        Map<String, Object> controls = new HashMap<>(0);
        controls.put("vi", false);
        this.getView().updateControlMetadata("editmcp", controls);
        this.getView().updateControlMetadata("deleteopenapi", controls);
    }

    private void initToolData(Long toolId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
        //当前页面如果是复制跳转过来，那么isCopy参数为1，需要生成新的工具信息
        if (StringUtils.isNotEmpty((CharSequence) this.getView().getFormShowParameter().getCustomParam("isCopy")) && "1".equals(this.getView().getFormShowParameter().getCustomParam("isCopy"))) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("gai_tool");
            //需要数据生成一条新的数据，也就是复制
            object.set("status", "C");
            //未启用
            object.set("enable", 0);
            //编号设置，应该是唯一
            object.set("number", generateNumber());
            object.set("createtime", new Date());
            object.set("modifytime", new Date());
            object.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
            object.set("picture", dynamicObject.getString("picture"));
            object.set("source", dynamicObject.getString("source"));
            object.set("modifier", RequestContext.get().getCurrUserId());
            object.set("creator", RequestContext.get().getCurrUserId());
            object.set("ispreset", dynamicObject.getBoolean("ispreset"));
            object.set("org", dynamicObject.getDynamicObject("org"));
            object.set("app", dynamicObject.getDynamicObject("app"));
            object.set("tool_type", dynamicObject.getString("tool_type"));
            object.set("description", dynamicObject.getString("description"));
            object.set("name", dynamicObject.getString("name") + "_copy");
            object.set("config_tag", dynamicObject.getString("config_tag"));
            SaveServiceHelper.save(new DynamicObject[]{object});
            // From here on the page shows the copy. toolId still names the source record, and the
            // preset status handling below is passed that id. The copy takes no group, cloud or
            // illustrate, so those fields stay empty on the page for a copied tool.
            dynamicObject = object;
        }
        this.getModel().setValue("tool_detail", dynamicObject);
        String picture = dynamicObject.getString("picture");
        OrmLocaleValue name = (OrmLocaleValue) dynamicObject.getLocaleString("name");
        OrmLocaleValue illustrate = (OrmLocaleValue) dynamicObject.getLocaleString("illustrate");
        String number = dynamicObject.getString("number");
        OrmLocaleValue description = (OrmLocaleValue) dynamicObject.get("description");
        String toolType = dynamicObject.getString("tool_type");
        String source = dynamicObject.getString("source");
        this.getPageCache().put("_tool_source_cache_", source);
        DynamicObject app = dynamicObject.getDynamicObject("app");
        DynamicObject cloud = dynamicObject.getDynamicObject("cloud");
        DynamicObject groupDo = dynamicObject.getDynamicObject("group");
        if (groupDo != null) {
            this.getModel().setValue("tool_group", groupDo);
        }
        //判断是不是预定义工具
        Boolean ispreset = null == dynamicObject.get("ispreset") ? false : dynamicObject.getBoolean("ispreset");
        //开始设值
        this.getModel().setValue("tool_description", description);
        this.getModel().setValue("tool_name", name);
        this.getModel().setValue("picture", picture);
        // tool_type must be non-null and match a ToolType constant name once upper-cased.
        // Otherwise toUpperCase or valueOf throws and the page does not load.
        this.getModel().setValue("tool_type", ToolConstant.ToolType.valueOf(toolType.toUpperCase()).getTypeName());
        // The display field holds the type name, so the raw type code is kept in the page cache
        // for later lookups.
        this.getView().getPageCache().put("tool_type", toolType);
        this.getModel().setValue("tool_number", number);
        this.getModel().setValue("tool_cloud", cloud);
        this.getModel().setValue("illustrate", illustrate);
        if (null != app) {
            DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(app.getPkValue(), "bos_devportal_bizapp");
            this.getModel().setValue("serviceapp", appObject);
        }

        // These are hidden for every type. Only the cosmic action branch shows them again.
        this.getView().setVisible(false, new String[]{"tool_app", "baractiontest"});

        String configTag = dynamicObject.getString("config_tag");

        //判断工具的来源和类型
        if (StringUtils.isEmpty(source) || !StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
            //自定义工具的编辑，不需要隐藏部分字段
        } else {
            //预置工具的编辑。需要隐藏掉部分字段
            //部分字段的置灰和显示隐藏
            initToolFieldVisiable(toolType);
            //缓存预置工具的图片，方便和默认的图片作比较
            this.getPageCache().put("kingdee_tool_origin_picture_cache", picture);
            this.getModel().setValue("picture", getHost() + picture);

            // The preset config is parsed, adjusted and written back into configTag, so the type
            // branches below work on the adjusted JSON rather than the stored text.
            JSONObject configJson = JSONObject.parseObject(configTag);
            //需要处理下预置工具的认证和api的状态
            ToolUtils.handlerPresetToolAuthAndAPIStatusInfo(toolId, configJson);
            configTag = JSONObject.toJSONString(configJson);
        }

        //根据工具类型分类加载页面展示内容
        if (ToolConstant.ToolType.RESTFUL_API.getType().equals(StringUtils.lowerCase(toolType))) {
            JSONObject configJson = JSONObject.parseObject(configTag);
            buildRESTfulApiList(configJson, ispreset, true);
            // The cache key is "gai_tool_config" plus the tool number. buildMCPToolList writes the
            // same key, using the tool_number field set earlier from the same record.
            this.getPageCache().put("gai_tool_config" + dynamicObject.getString("number"), configTag);
            this.getView().setVisible(false, new String[]{"baractiontest", "flexmcp"});
        } else if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(StringUtils.lowerCase(toolType))) {
            setImportBtnVisible(Boolean.FALSE);
            this.getView().setVisible(false, new String[]{"authinfo", "flexmcp", "tool_url"});
            this.getView().setVisible(true, new String[]{"tool_app", "baractiontest"});
            // OrderedField keeps the parameters in their stored order, so the input and output
            // rows appear in that order.
            JSONObject actionConfig = JSONObject.parseObject(configTag, Feature.OrderedField);
            // An app id in the action config replaces the serviceapp set from the record's app
            // field above.
            if (null != actionConfig.get("app")) {
                DynamicObject appObject = BusinessDataServiceHelper
                        .loadSingle("bos_devportal_bizapp", new QFilter("id", "=", actionConfig.getString("app")).toArray());
                this.getModel().setValue("serviceapp", appObject);
            }
            this.getModel().setValue("servicename", actionConfig.getString("serviceName"));
            this.getModel().setValue("actionname", actionConfig.getString("action"));
            buildCosmicActionInput(actionConfig);
            buildCosmicActionOutput(actionConfig);
            cosmicActionPreset(ispreset);
        } else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(StringUtils.lowerCase(toolType))) {
            setImportBtnVisible(Boolean.FALSE);
            this.getView().setVisible(false, new String[]{"actioncontainer", "actionvarcontainer", "mcp_test_ok", "mcp_test_fail", "mcp_testing"});
            this.getView().setVisible(true, new String[]{"authinfo", "flexmcp", "tool_url"});
            JSONObject configJson = JSONObject.parseObject(configTag);
            buildMCPToolList(configJson);
        } else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(StringUtils.lowerCase(toolType))) {
            setImportBtnVisible(Boolean.FALSE);
            this.getView().setVisible(false, new String[]{"actionvarcontainer", "mcp_test_ok", "mcp_test_fail", "mcp_testing", "advconbaritemap12", "servicename", "actionname"});
            this.getView().setVisible(true, new String[]{"flexmcp"});
            JSONObject configJson = JSONObject.parseObject(configTag);
            buildInternalMCPToolList(configJson);
            // Internal MCP tools cannot change their authentication choice.
            this.getView().setEnable(false, new String[]{"auth_selector"});
        }

        //工具是否启用?启用则显示停用按钮，反之则显示启用按钮
        setEnableVisible(dynamicObject);
    }


    /**
     * 避免描述编辑文本框同时出现，隐藏描述编辑框
     */
    private void setDescriptionEditHidden() {
        Map<String, Object> map = new HashMap<>(0);
        map.put("vi", false);
        this.getView().updateControlMetadata("vectorap_edit", map);
    }

    /**
     * 保存前判断，需要避免只有描述编辑框出现
     */
    private void setDescriptionEditHiddenForSave() {
        // Every card row is reset to show the read-only description and its edit button, with the
        // edit box hidden.
        DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity("mcptoolentryentity");
        for (int i = 0; i < entryEntityCollection.size(); i++) {
            ((CardEntry) this.getControl("mcptoolentryentity"))
                    .setChildVisible(true, i, new String[]{"mcptool_description"});
            ((CardEntry) this.getControl("mcptoolentryentity"))
                    .setChildVisible(true, i, new String[]{"vectorap_edit"});
            ((CardEntry) this.getControl("mcptoolentryentity"))
                    .setChildVisible(false, i, new String[]{"mcptool_description_edit"});
        }
    }


    private void setEnableVisible(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            String enable = dynamicObject.getString("enable");
            // The enable value must be present, and only "1" counts as enabled. A null record is
            // shown as not enabled.
            if (enable.equals("1")) {
                this.getView().setVisible(false, new String[]{"baritemap1"});
                this.getView().setVisible(true, new String[]{"baritemap2"});
            } else {
                this.getView().setVisible(false, new String[]{"baritemap2"});
                this.getView().setVisible(true, new String[]{"baritemap1"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"baritemap2"});
            this.getView().setVisible(true, new String[]{"baritemap1"});
        }
    }

    /**
     * A JSONObject value is read as a locale-to-text map and merged into the field's current
     * OrmLocaleValue. Locales missing from the JSON keep their existing text. For example,
     * {"zh_CN": "..."} only replaces the zh_CN entry. A rowindex of -1 targets a header field
     * instead of an entry row.
     */
    private void setLocaleValue(String key, Object value, int rowindex) {
        if (value instanceof JSONObject) {
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) getModel().getValue(key, rowindex);
            JSONObject json = (JSONObject) value;
            for (String locale : json.keySet()) {
                ormLocaleValue.put(locale, json.getString(locale));
            }
            value = ormLocaleValue;
        }
        if (rowindex == -1) {
            this.getModel().setValue(key, value);
        } else {
            this.getModel().setValue(key, value, rowindex);
        }
    }

    /**
     * 构建cosmicaction入参
     *
     * @param actionConfig
     */
    private void buildCosmicActionInput(JSONObject actionConfig) {
        JSONArray inputParams = actionConfig.getJSONArray("inputParams");
        // The config must contain inputParams. A missing array throws here.
        for (int in = 0; in < inputParams.size(); in++) {
            JSONObject inputParam = inputParams.getJSONObject(in);
            int newEntryRow = this.getModel().createNewEntryRow("inputtree");
            this.getModel().setValue("input_var_name", inputParam.getString("paramName"), newEntryRow);
            setLocaleValue("input_var_desc", inputParam.get("paramDesc"), newEntryRow);
            this.getModel().setValue("input_var_default", inputParam.getString("paramDefault"), newEntryRow);
            String paramType = inputParam.getString("paramType");
            //array类型特殊处理
            if (paramType.equals("array")) {
                JSONObject items = inputParam.getJSONObject("items");
                String type = items.getString("paramType");
                paramType = "array" + "<" + type + ">";
            }
            this.getModel().setValue("input_var_type", paramType, newEntryRow);
        }
    }

    /**
     * 构建树形表
     *
     * @param actionConfig
     */
    private void buildCosmicActionOutput(JSONObject actionConfig) {
        List<Integer> expandRows = new ArrayList<>();
        JSONArray outputParams = actionConfig.getJSONArray("outputParams");
        innerBuildCosmicActionOutput(outputParams, -1, expandRows);
        TreeEntryGrid outputtreeEntryGrid = (TreeEntryGrid) this.getControl("outputtree");
        int[] rows = expandRows.stream().filter(Objects::nonNull).mapToInt(Integer::intValue).toArray();
        outputtreeEntryGrid.expand(rows);
    }

    private void innerBuildCosmicActionOutput(JSONArray outputParams, int parantRow, List<Integer> expandRows) {
        for (int in = 0; in < outputParams.size(); in++) {
            JSONObject outputParam = outputParams.getJSONObject(in);
            int newEntryRow = 0;
            if (parantRow != -1) {
                newEntryRow = this.getModel().insertEntryRow("outputtree", parantRow);
            } else {
                newEntryRow = this.getModel().createNewEntryRow("outputtree");
            }
            this.getModel().setValue("output_var_name", outputParam.getString("paramName"), newEntryRow);
            setLocaleValue("output_var_desc", outputParam.get("paramDesc"), newEntryRow);
            //array类型需特殊处理
            String paramType = outputParam.getString("paramType");
            if (paramType.equals("array")) {
                JSONObject items = outputParam.getJSONObject("items");
                String type = items.getString("paramType");
                paramType = "array" + "<" + type + ">";
                if (items.containsKey("properties")) {
                    innerBuildCosmicActionOutput(items.getJSONArray("properties"), newEntryRow, expandRows);
                    expandRows.add(newEntryRow);
                }
            }
            this.getModel().setValue("output_var_type", paramType, newEntryRow);

            if (outputParam.containsKey("properties")) {
                innerBuildCosmicActionOutput(outputParam.getJSONArray("properties"), newEntryRow, expandRows);
                expandRows.add(newEntryRow);
            }
        }
    }

    /**
     * 构建cosmicaction的output树形表
     *
     * @param outputParams
     * @param parantRow
     * @param expandRows
     */
    private void buildCAOutput(JSONArray outputParams, int parantRow, List<Integer> expandRows) {
        for (int in = 0; in < outputParams.size(); in++) {
            JSONObject outputParam = outputParams.getJSONObject(in);
            int newEntryRow = 0;
            if (parantRow != -1) {
                newEntryRow = this.getModel().insertEntryRow("outputtree", parantRow);
            } else {
                newEntryRow = this.getModel().createNewEntryRow("outputtree");
            }
            this.getModel().setValue("output_var_name", outputParam.getString("paramName"), newEntryRow);
            this.getModel().setValue("output_var_desc", outputParam.getString("paramDesc"), newEntryRow);
            //array类型需特殊处理
            String paramType = outputParam.getString("paramType");
            if (paramType.equals("array")) {
                JSONObject items = outputParam.getJSONObject("items");
                String type = items.getString("paramType");
                paramType = "array" + "<" + type + ">";
                if (items.containsKey("properties")) {
                    buildCAOutput(items.getJSONArray("properties"), newEntryRow, expandRows);
                    expandRows.add(newEntryRow);
                }
            }
            this.getModel().setValue("output_var_type", paramType, newEntryRow);

            if (outputParam.containsKey("properties")) {
                buildCAOutput(outputParam.getJSONArray("properties"), newEntryRow, expandRows);
                expandRows.add(newEntryRow);
            }
        }
    }

    /**
     * Exactly one trailing slash is removed so the host can be joined with a picture path. An
     * empty or null path is returned unchanged.
     */
    private static String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        // 结尾是否有'/'
        if(!StringUtils.isEmpty(host) && host.endsWith("/")){
            host = host.substring(0,host.length() - 1);
        }
        return host;
    }

    private void buildMCPToolList(JSONObject configJson) {

        // mcp_url keeps its current value when the config has no url.
        if (StringUtils.isNotEmpty(configJson.getString("url"))) {
            getModel().setValue("mcp_url", configJson.getString("url"));
        }
        //解析MCP工具列表
        JSONArray apiList = configJson.getJSONArray("apiList");
        int apiCount = 0;

        // A missing or empty apiList hides the list and its controls, leaving the empty-state
        // panel. The count shown stays 0.
        if (null == apiList || apiList.isEmpty()) {
            this.getView().setVisible(false, new String[]{"api_entity_container", "advconbaritemap12", "flex_mcp_not_empty"});
        } else {
            apiCount = apiList.size();
            this.getView().setVisible(false, new String[]{"flex_mcp_empty"});
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject apiInfo = apiList.getJSONObject(i);
                Object nameObj = apiInfo.get("name");
                // A blank name falls back to the operationId.
                String name = nameObj instanceof OrmLocaleValue ? nameObj.toString() : MLUtils.getLocaleValue(nameObj);
                name = StringUtils.isNotEmpty(name) ? name : apiInfo.getString("operationId");
                //工具contianer控制
                String testStatus = apiInfo.getString("testStatus");
                String enable = apiInfo.getString("enable");

                JSONObject inputParams = apiInfo.getJSONObject("inputParams");
                List<String> paramterNames = new ArrayList<>();
                if (null != inputParams && inputParams.size() > 0) {
                    paramterNames = (List<String>) inputParams.keySet().stream().collect(Collectors.toList());
                }

                int newEntryRow = getModel().createNewEntryRow("mcptoolentryentity");
                getModel().setValue("mcptool_name", name, newEntryRow);
                getModel().setValue("mcptool_operationid", apiInfo.getString("operationId"), newEntryRow);
                setToolDescToEntry(apiInfo.get("description"), newEntryRow);
                getModel().setValue("mcptool_test_status", testStatus, newEntryRow);
                ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow, new String[]{"deleteopenapi"});

                //设置自定义属性
                CardEntry cardEntry = (CardEntry) this.getControl("mcptoolentryentity");
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                // An empty or "0" enable value gets the grey card background, and any other value
                // gets the tinted one. The enable checkbox below is only ticked for the YES key,
                // so these two tests can differ for other values.
                if (StringUtils.isEmpty(enable) || enable.equals("0")) {
                    properties.put("bc", "#FAFAFA");
                } else {
                    properties.put("bc", "#f2f6ff");
                }
                customProperties.put("mcpapicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), newEntryRow, customProperties);
                // An empty status leaves only the test button visible. "0" shows the success
                // marks. Any other value is treated as a failure.
                if (StringUtils.isEmpty(testStatus)) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow,
                            new String[]{"mcp_operation_test"});

                } else if (testStatus.equals("0")) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcp_test_ok"});
                } else {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow,
                            new String[]{"mcptool_status_fail", "mcp_test_fail"});
                }

                if (StringUtils.equalsIgnoreCase(enable, EnableEnum.YES.getKeyStr())) {
                    getModel().setValue("mcptool_enable", true, newEntryRow);
                } else {
                    getModel().setValue("mcptool_enable", false, newEntryRow);
                }

                // There are at most five parameter slots, mcp_api_var_0 to mcp_api_var_4. With
                // more than five parameters, slot 4 shows "..." instead of a name. For example, 7
                // parameters show the first four names and then "...", while exactly 5 show all
                // five. With 3 parameters, slots 3 and 4 are hidden.
                for (int p = 0; p < 5; p++) {
                    if (p >= paramterNames.size()) {
                        ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow, new String[]{"mcp_api_var_" + p});
                    } else {
                        if (p == 4 && paramterNames.size() > 5) {
                            getModel().setValue("mcp_api_var_" + p, "...", newEntryRow);
                        } else {
                            String paramName = paramterNames.get(p);
                            getModel().setValue("mcp_api_var_" + p, paramName, newEntryRow);
                        }
                    }
                }
                ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                        new String[]{"mcptool_description_edit"});
            }
        }
        this.getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJson.toJSONString());
        //展示工具总数
        resetApiCount("flexmcp", apiCount);
        //展示认证信息
        showAuthInfo(configJson);

        // The authentication options are rebuilt each time the MCP list is loaded.
        List<ComboItem> paramItems = this.getMCPAuthComboItem();
        ComboEdit inputSourceParam = this.getControl("auth_selector");
        inputSourceParam.setComboItems(paramItems);
    }

}
