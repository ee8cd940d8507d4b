/*
 * Fills an MCP tool detail dialog from the API description the opening form passes in, then hands
 * the edited description back. afterCreateNewData sets the name and the multilingual description.
 * It flattens the input JSON schema into the inputtree tree entry and builds outputtree from a
 * fixed schema; both builders recurse through nested properties. When OK is clicked, the input
 * rows and apiInfo go to the MCP tool handler, and apiInfo is returned to the parent only if the
 * handler raises no business exception.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.ai.gai.core.service.tool.handler.ToolRegistry;
import kd.ai.gai.core.service.tool.handler.ToolTypeHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaiMCPToolDetailFormPlugin extends AbstractFormPlugin {

    private static final Logger log = LoggerFactory.getLogger(GaiMCPToolDetailFormPlugin.class);

    private static final String INPUTTREE = "inputtree";
    private static final String OUTPUTTREE = "outputtree";
    private static final String BTNOK = "btnok";
    private static final String API_IN_VAR_DEFAULT = "api_in_var_default";



    /**
     * Looked up once per plugin instance; only setReturnData uses it, passing the edited input
     * rows with the REQUEST target.
     */
    private final ToolTypeHandler toolTypeHandler = ToolRegistry.getHandler(ToolConstant.ToolType.MCP_TOOL);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        long toolId = null != fsp.getCustomParam("toolId") ? (long)fsp.getCustomParam("toolId") : 0L;
        JSONObject configJo = (JSONObject)fsp.getCustomParam("configJo");

        // The opening form must supply apiInfoJo, because the name is read from it directly.
        JSONObject apiInfo = (JSONObject) fsp.getCustomParam("apiInfoJo");
        this.getModel().setValue("api_name",apiInfo.getString("name"));
        // 多语言
        setToolDesc(apiInfo.get("description"));
        // 输入参数
        JSONObject inputParams = apiInfo.getJSONObject("inputParams");
        buildInputParamTree(inputParams, INPUTTREE, -1);

        // 构建出参
        String msg1 = ResManager.loadKDString("接口执行是否错误 true-是 false-否", "GaiMCPToolDetailFormPlugin_13885607", "ai-gai-plugin");
        String msg2 = ResManager.loadKDString("接口执行结果", "GaiMCPToolDetailFormPlugin_13885603", "ai-gai-plugin");
        // The output schema does not come from apiInfo: it is always isError (boolean) plus
        // content, an array of objects each with a text string, and the localized descriptions are
        // spliced into the JSON text.
        JSONObject outputParams =
                JSONObject.parseObject("{\"isError\":{\"type\":\"boolean\",\"description\":\""+msg1+"\"}," +
                        "\"content\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"required\":[\"text\"]," +
                        "\"properties\":{\"text\":{\"type\":\"string\",\"description\":\""+msg2+"\"}}}}}");
        // Traced: isError gives a boolean row, and content gives an array<object> row whose items
        // carry properties, so a child text row of type string is inserted under it.
        buildOutputParamTree(outputParams, OUTPUTTREE, -1);
    }

    // 构建入参树
    private void buildInputParamTree(JSONObject inputParams, String entryKey, int paranRow) {
        // Each key of inputParams becomes one row, and paranRow -1 means top level; a null map
        // adds nothing and ends that branch of the recursion.
        if (inputParams == null) {
            return;
        }
        Set<Map.Entry<String, Object>> entries = inputParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject inputParam = (JSONObject) entry.getValue();
            String type = inputParam.getString("type");
            JSONObject paramObject;
            // For an array, the row describes its items: their type is wrapped after number is
            // mapped to float, so items {type: number} give array<float>. The items object then
            // supplies the description, default and nested properties.
            if (type.equals("array")) {
                paramObject = inputParam.getJSONObject("items");
                type = paramObject.getString("type");
                if ("number".equals(type)) {
                    type = "float";
                }
                type = "array<" + type + ">";
            } else {
                paramObject = inputParam;
            }
            // 转化一下number类型
            if ("number".equals(type)) {
                type = "float";
            }
            String name = entry.getKey();
            int newEntryRow = 0;
            // Nested rows are inserted as children of the parent row and their default cell is
            // locked, so only top-level parameters keep an editable default; top-level rows are
            // appended at the root.
            if (paranRow != -1) {
                newEntryRow = this.getModel().insertEntryRow(entryKey, paranRow);
                this.getView().setEnable(false, newEntryRow, API_IN_VAR_DEFAULT);
            } else {
                newEntryRow = this.getModel().createNewEntryRow(entryKey);
            }
            // 给分录赋值
            this.getModel().setValue("api_in_var_name", name, newEntryRow);
            this.getModel().setValue("api_in_var_type", type, newEntryRow);
            this.getModel().setValue("api_in_var_desc", paramObject.getString("description"), newEntryRow);
            // 无论是否有默认值都取数据
            this.getModel().setValue(API_IN_VAR_DEFAULT, paramObject.getString("default"), newEntryRow);

            // Name, type and description come from the schema and are made read-only, leaving the
            // default value as the only column the user edits.
            this.getView().setEnable(false, newEntryRow, "api_in_var_name");
            this.getView().setEnable(false, newEntryRow, "api_in_var_type");
            this.getView().setEnable(false, newEntryRow, "api_in_var_desc");
            // object or object array
            if (paramObject.containsKey("properties")) {
                JSONObject properties = paramObject.getJSONObject("properties");
                // Passing newEntryRow as the parent nests each property one level deeper in the
                // same tree entry, as deep as the schema goes.
                buildInputParamTree(properties, entryKey, newEntryRow);
            }
        }
    }

    // 构建出参树
    private void buildOutputParamTree(JSONObject outputParams, String entryKey, int paranRow) {
        // Mirrors buildInputParamTree with the api_out_var fields, but makes no setEnable calls
        // and writes no default value.
        if (outputParams == null) {
            return;
        }
        Set<Map.Entry<String, Object>> entries = outputParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject inputParam = (JSONObject) entry.getValue();
            String type = inputParam.getString("type");
            JSONObject paramObject;
            if (type.equals("array")) {
                paramObject = inputParam.getJSONObject("items");
                type = paramObject.getString("type");
                if ("number".equals(type)) {
                    type = "float";
                }
                type = "array<" + type + ">";
            } else {
                paramObject = inputParam;
            }
            // 转化一下number类型
            if ("number".equals(type)) {
                type = "float";
            }
            String name = entry.getKey();
            int newEntryRow = 0;
            if (paranRow != -1) {
                newEntryRow = this.getModel().insertEntryRow(entryKey, paranRow);
            } else {
                newEntryRow = this.getModel().createNewEntryRow(entryKey);
            }
            // 给分录赋值
            this.getModel().setValue("api_out_var_name", name, newEntryRow);
            this.getModel().setValue("api_out_var_type", type, newEntryRow);
            this.getModel().setValue("api_out_var_desc", paramObject.getString("description"), newEntryRow);
            // object or object array
            if (paramObject.containsKey("properties")) {
                JSONObject properties = paramObject.getJSONObject("properties");
                buildOutputParamTree(properties, entryKey, newEntryRow);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The form closes only when setReturnData succeeds, so after a validation message the user
        // stays on the form to correct values.
        if ("btnok".equals(key)) {
            if (this.setReturnData()) {
                this.getView().close();
            }
        }
    }

    /**
     * Shows the handler's KDBizException message as a tip and returns false; other exceptions are
     * not caught here.
     */
    private boolean setReturnData() {
        // 重新构建工具json
        JSONObject apiInfo = (JSONObject) this.getView().getFormShowParameter().getCustomParam("apiInfoJo");
        DynamicObjectCollection inputPramDoc = this.getModel().getEntryEntity(INPUTTREE);
        try {
            toolTypeHandler.buildParamJson(inputPramDoc, apiInfo, ApiParamTarget.REQUEST);
        } catch (KDBizException e){
            this.getView().showTipNotification(e.getMessage());
            return false;
        }
        this.getView().returnDataToParent(apiInfo);
        return true;
    }

    /**
     * Accepts either a JSONObject keyed by language or a plain string; a plain string becomes a
     * single entry under the name of the current request language. Entries are merged into the
     * existing api_description value, so languages absent from the description keep their text.
     */
    private void setToolDesc(Object description) {
        JSONObject descLocaleValue;
        if (description instanceof  JSONObject) {
            descLocaleValue = (JSONObject) description;
        } else {
            String descValue = (String) description;
            descLocaleValue = new JSONObject();
            descLocaleValue.put(RequestContext.get().getLang().name(), descValue);
        }
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue("api_description");
        descLocaleValue.forEach((x, y) -> {
            ormLocaleValue.put(x, (String)y);
        });
        this.getModel().setValue("api_description", ormLocaleValue);
    }
}
