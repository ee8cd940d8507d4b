/*
 * Resolves a tool id and an operation id to the tool definition and the operation with its
 * parameter definitions. The gai_tool row supplies the name, type and config. A custom action
 * builds its single operation from the config's top-level param arrays, converted to the same
 * schema map that other tool types keep for each API. Other types pick an entry of apiList and let
 * RestfulApiToolHandler parse it. Both paths then turn the input and output schemas into parameter
 * definitions through a recursive type mapping.
 */
package kd.ai.gai.core.service.tool;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.tool.ParamDefinitionWrapper;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.service.tool.handler.RestfulApiToolHandler;
import kd.ai.gai.flow.misc.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工具（gai_tool）的接口：配置（config_tag）的 apiList 中的接口（自定义操作是工具本身），入参、出参由 JSON Schema 式的参数
 * （参数名到 {type, desc, default, paramWay, items, properties}）转为参数定义。
 */
public class ToolProviderImpl implements ToolProvider {
    @Override
    public Pair<ToolDefinition, ToolOperation> getToolOperation(Long toolId, String operationId) {
        DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
        if (tool == null) {
            throw new KDBizException(ResManager.loadKDString("工具不存在或已删除。", "ToolProviderImpl_0", "ai-gai-core"));
        }
        ToolDefinition definition = new ToolDefinition();
        definition.setName(tool.getString("name"));
        definition.setType(ToolConstant.ToolType.fromType(tool.getString("tool_type")));
        definition.setConfigTag(tool.getString("config_tag"));
        JSONObject api;
        ToolOperation operation;
        if (definition.getType() == ToolConstant.ToolType.COSMIC_ACTION) {
            // 自定义操作：工具本身是唯一的操作，入参、出参在配置顶层
            api = JSON.parseObject(definition.getConfigTag(), Feature.OrderedField);
            operation = new ToolOperation();
            operation.setOperationId(operationId);
            operation.setInputSchema(schema(api.getJSONArray("inputParams")));
            // The output array is replaced in place by its schema map, so the shared lines below
            // can read outputParams as an object.
            api.put("outputParams", schema(api.getJSONArray("outputParams")));
        } else {
            api = findApi(definition.getConfigTag(), operationId);
            // An operationId in the matched entry takes precedence, so a match by openApiId still
            // parses with the entry's own operationId.
            operation = new RestfulApiToolHandler().parse(definition, api.getString("operationId") != null ? api.getString("operationId") : operationId);
        }
        operation.setToolId(toolId);
        operation.setType(definition.getType());
        operation.setOperationDescription(api.getString("description"));
        operation.setInputParams(params(operation.getInputSchema()));
        // Input params come from the schema the operation holds, and output params come from the
        // api JSON. With no matching entry, the description is null and there are no outputs.
        operation.setOutputParams(params(api.getJSONObject("outputParams")));
        return new Pair<>(definition, operation);
    }

    private static JSONObject findApi(String config, String operationId) {
        for (Object api : JSON.parseObject(config, Feature.OrderedField).getJSONArray("apiList")) {
            // 系统 OpenAPI 的接口按 openApiId 选择
            if (operationId != null && (operationId.equals(((JSONObject) api).getString("operationId")) || operationId.equals(((JSONObject) api).getString("openApiId")))) {
                return (JSONObject) api;
            }
        }
        // No match returns an empty object, and so does a null operationId, so callers see no
        // description or outputs rather than an error.
        return new JSONObject();
    }

    /**
     * 自定义操作的参数数组 [{paramName, paramType, paramDesc, paramDefault, items, properties}] 转为参数名到 {type, desc, default, items, properties}
     */
    private static JSONObject schema(JSONArray params) {
        JSONObject schema = new JSONObject(true);
        // A null array yields an empty map, and a repeated paramName keeps the last entry.
        for (int i = 0; params != null && i < params.size(); i++) {
            schema.put(params.getJSONObject(i).getString("paramName"), schemaOf(params.getJSONObject(i)));
        }
        return schema;
    }

    private static JSONObject schemaOf(JSONObject param) {
        String type = param.getString("paramType");
        String defaultValue = param.getString("paramDefault");
        JSONObject items = param.getJSONObject("items");
        // float is renamed to number so that param maps it to FLOAT, and an empty default becomes
        // null. items and properties convert recursively. paramWay is not carried over, so
        // custom-action params get a null way.
        return new JSONObject(true).fluentPut("type", "float".equals(type) ? "number" : type).fluentPut("desc", param.getString("paramDesc"))
                .fluentPut("default", defaultValue == null || defaultValue.isEmpty() ? null : defaultValue)
                .fluentPut("items", items == null ? null : schemaOf(items)).fluentPut("properties", schema(param.getJSONArray("properties")));
    }

    private static List<ParamDefinitionWrapper> params(JSONObject schema) {
        List<ParamDefinitionWrapper> list = new ArrayList<>();
        if (schema != null) {
            for (String name : schema.keySet()) {
                JSONObject param = schema.getJSONObject(name);
                // paramWay is read from each entry as given, and is null when absent.
                list.add(new ParamDefinitionWrapper(param(name, param), param.getString("paramWay")));
            }
        }
        return list;
    }

    private static ParamDefinition param(String name, JSONObject schema) {
        String type = schema.getString("type");
        ParamDefinition param;
        if ("array".equals(type)) {
            JSONObject items = schema.getJSONObject("items");
            // Array elements are named item. Missing items fall back to an empty schema, which
            // maps to a string basic param.
            param = new ArrayParamDefinition(name, param("item", items == null ? new JSONObject() : items));
        } else if ("object".equals(type)) {
            ObjectParamDefinition object = new ObjectParamDefinition(name);
            JSONObject properties = schema.getJSONObject("properties");
            if (properties != null) {
                for (String property : properties.keySet()) {
                    object.addProperty(param(property, properties.getJSONObject(property)));
                }
            }
            param = object;
        } else {
            // Any type other than integer, number, boolean, array or object, including no type at
            // all, becomes STRING. For example, {type: number} gives FLOAT.
            param = new BasicParamDefinition(name, "integer".equals(type) ? ParamType.INTEGER
                    : "number".equals(type) ? ParamType.FLOAT : "boolean".equals(type) ? ParamType.BOOLEAN : ParamType.STRING);
        }
        String desc = schema.getString("desc");
        // desc is preferred, with description as the fallback.
        param.setDescription(desc != null ? desc : schema.getString("description"));
        if (schema.get("default") != null) {
            // A non-null default is kept as a constant value in string form.
            param.setConstantValue(schema.getString("default"));
        }
        return param;
    }
}
