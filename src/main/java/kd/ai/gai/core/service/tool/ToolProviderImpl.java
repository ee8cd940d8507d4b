package kd.ai.gai.core.service.tool;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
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
 * 工具（gai_tool）的接口：配置（config_tag）的 apiList 中的接口，入参、出参由 JSON Schema 式的参数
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
        ToolOperation operation = new RestfulApiToolHandler().parse(definition, operationId);
        operation.setToolId(toolId);
        operation.setType(definition.getType());
        JSONObject api = findApi(definition.getConfigTag(), operationId);
        operation.setOperationDescription(api.getString("description"));
        operation.setInputParams(params(operation.getInputSchema()));
        operation.setOutputParams(params(api.getJSONObject("outputParams")));
        return new Pair<>(definition, operation);
    }

    private static JSONObject findApi(String config, String operationId) {
        for (Object api : JSON.parseObject(config, Feature.OrderedField).getJSONArray("apiList")) {
            if (operationId.equals(((JSONObject) api).getString("operationId"))) {
                return (JSONObject) api;
            }
        }
        return new JSONObject();
    }

    private static List<ParamDefinitionWrapper> params(JSONObject schema) {
        List<ParamDefinitionWrapper> list = new ArrayList<>();
        if (schema != null) {
            for (String name : schema.keySet()) {
                JSONObject param = schema.getJSONObject(name);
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
            param = new BasicParamDefinition(name, "integer".equals(type) ? ParamType.INTEGER
                    : "number".equals(type) ? ParamType.FLOAT : "boolean".equals(type) ? ParamType.BOOLEAN : ParamType.STRING);
        }
        String desc = schema.getString("desc");
        param.setDescription(desc != null ? desc : schema.getString("description"));
        if (schema.get("default") != null) {
            param.setConstantValue(schema.getString("default"));
        }
        return param;
    }
}
