/*
 * Calls an OPEN API tool. A ToolDefinition of type THIRD_OPENAPI is built from the config and the
 * headers in the params. All parameter and body values are merged into one name-to-string map, and
 * RestfulApiToolHandler then parses the operation from the definition and runs it.
 */
package kd.ai.gai.core.service.agent;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolExecutionRequest;
import kd.ai.gai.core.service.tool.handler.RestfulApiToolHandler;
import kd.ai.gai.core.trace.entity.BaseResult;

/**
 * OPEN API 工具的调用：参数（parameters 的 name/value）与请求体（requestBody.body 的 JSON 属性）按接口定义发出
 */
public class OpenAPIService {

    private static final OpenAPIService SERVICE = new OpenAPIService();

    public static OpenAPIService getService() {
        return SERVICE;
    }

    public BaseResult callOpenAPITool(String config, JSONObject toolParams) {
        ToolDefinition definition = new ToolDefinition();
        definition.setConfigTag(config);
        definition.setType(ToolConstant.ToolType.THIRD_OPENAPI);
        JSONArray headers = toolParams.getJSONArray("headers");
        // Each header entry is a {key, value} object, and a missing array adds no headers.
        for (int i = 0; headers != null && i < headers.size(); i++) {
            definition.addHeaderParam(headers.getJSONObject(i).getString("key"), headers.getJSONObject(i).getString("value"));
        }
        Map<String, String> values = new HashMap<>();
        JSONArray parameters = toolParams.getJSONArray("parameters");
        for (int i = 0; parameters != null && i < parameters.size(); i++) {
            values.put(parameters.getJSONObject(i).getString("name"), parameters.getJSONObject(i).getString("value"));
        }
        JSONObject requestBody = toolParams.getJSONObject("requestBody");
        // Body properties are added after the parameters, so a body property replaces a parameter
        // of the same name. Only top-level keys are taken; a nested object goes in as its JSON
        // text.
        if (requestBody != null && requestBody.getString("body") != null) {
            JSONObject body = JSON.parseObject(requestBody.getString("body"));
            for (String key : body.keySet()) {
                values.put(key, body.getString(key));
            }
        }
        RestfulApiToolHandler handler = new RestfulApiToolHandler();
        ToolExecutionRequest request = new ToolExecutionRequest();
        request.setDefinition(definition);
        // The operation is looked up by operationId within the config set on the definition above.
        request.setOperation(handler.parse(definition, toolParams.getString("operationId")));
        request.setInputValues(values);
        return handler.exec(request);
    }
}
