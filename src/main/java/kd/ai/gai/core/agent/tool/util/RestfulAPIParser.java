/*
 * Turns one OpenAPI operation into tool interface metadata held in a RestfulAPIInfo. Declared
 * parameters and the top-level properties of a JSON request body become inputs tagged with where
 * they are sent. The top-level properties of the JSON response for 200, or for 201 when 200 is
 * absent, become outputs. Every schema first passes through resolve, which follows $ref into
 * components.schemas. toParam then builds a nested ToolAPIParam tree, or example builds a sample
 * body, and both use the visiting set to stop at a schema that is already being expanded.
 */
package kd.ai.gai.core.agent.tool.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.model.RestfulAPIInfo;
import kd.ai.gai.core.agent.tool.model.ToolAPIParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;

/**
 * OpenAPI 操作转为 RESTful 工具接口：参数（query/path/header）与 JSON 请求体成为入参，JSON 响应成为出参
 */
public class RestfulAPIParser {

    private final OpenAPI openAPI;
    private final RestfulAPIInfo restfulAPIInfo = new RestfulAPIInfo();
    /**
     * Compared by identity rather than JSONObject equality, so only the very same schema object
     * being expanded higher on the current path is cut off. Two equal but separate schemas are
     * both expanded, and each entry is removed once its own expansion finishes.
     */
    private final Set<JSONObject> visiting = Collections.newSetFromMap(new IdentityHashMap<>());

    public RestfulAPIParser(OpenAPI openAPI) {
        this.openAPI = openAPI;
    }

    public RestfulAPIInfo getRestfulAPIInfo() {
        // Returns the parser's own instance, not a copy. Every transform call adds to its maps, so
        // a later entry with the same name replaces an earlier one.
        return restfulAPIInfo;
    }

    /**
     * POST 只在没有请求体，或请求体为 application/json 时可转换
     */
    public boolean canParserPostOperation(OperationParam operation) {
        JSONObject content = operation.getRequestBody() == null ? null : operation.getRequestBody().getJSONObject("content");
        // An absent body or an empty content map counts as convertible, while content holding only
        // a form media type gives false.
        return content == null || content.isEmpty() || content.containsKey(ToolConstant.ContentType.APPLICATION_JSON.getType());
    }

    public void transformOpenAPI2RestfulAPIInfo(OperationParam operation) {
        JSONArray parameters = operation.getParameters();
        for (int i = 0; parameters != null && i < parameters.size(); i++) {
            JSONObject parameter = resolve(parameters.getJSONObject(i));
            // A parameter without a nested schema object is read as its own schema, and the
            // parameter's description takes priority over the schema's inside toParam.
            JSONObject schema = parameter.getJSONObject("schema") != null ? parameter.getJSONObject("schema") : parameter;
            ToolAPIParam param = toParam(schema, parameter.getString("description"));
            param.setParamWay(parameter.getString("in"));
            // Inputs are keyed by name only, so a body property added below with the same name as
            // a query, path or header parameter replaces it.
            restfulAPIInfo.getInputs().put(parameter.getString("name"), param);
        }
        JSONObject body = mediaType(operation.getRequestBody() == null ? null : operation.getRequestBody().getJSONObject("content"));
        if (body != null) {
            JSONObject schema = resolve(body.getJSONObject("schema"));
            // For an array body, the inputs are the properties of its item schema, and this flag
            // records that the body itself is a list.
            restfulAPIInfo.setBodyArray("array".equals(schema.getString("type")));
            addProperties(schema, restfulAPIInfo.getInputs(), "body");
            // An example given on the media type wins; otherwise one is generated. For example,
            // properties name of type string and count of type integer give {"name":"","count":0}.
            restfulAPIInfo.setBodyExample(body.get("example") != null ? body.get("example") : example(schema));
        }
        JSONObject responses = operation.getResponses();
        // 200 is preferred and 201 is read only when 200 is missing, so any other status yields no
        // outputs.
        JSONObject ok = responses == null ? null : responses.getJSONObject(responses.containsKey("200") ? "200" : "201");
        JSONObject response = mediaType(ok == null ? null : ok.getJSONObject("content"));
        if (response != null) {
            JSONObject schema = resolve(response.getJSONObject("schema"));
            restfulAPIInfo.setResponseArray("array".equals(schema.getString("type")));
            addProperties(schema, restfulAPIInfo.getOutputs(), null);
        }
    }

    private static JSONObject mediaType(JSONObject content) {
        return content == null ? null : content.getJSONObject(ToolConstant.ContentType.APPLICATION_JSON.getType());
    }

    /** 对象（或对象数组的元素）的属性加入 params */
    private void addProperties(JSONObject schema, Map<String, ToolAPIParam> params, String paramWay) {
        // Only one level of array is unwrapped, so items that are themselves arrays have no
        // properties and add nothing.
        JSONObject object = "array".equals(schema.getString("type")) ? resolve(schema.getJSONObject("items")) : schema;
        JSONObject properties = object.getJSONObject("properties");
        for (String name : properties == null ? new JSONObject().keySet() : properties.keySet()) {
            ToolAPIParam param = toParam(resolve(properties.getJSONObject(name)), null);
            param.setParamWay(paramWay);
            params.put(name, param);
        }
    }

    private ToolAPIParam toParam(JSONObject schema, String description) {
        ToolAPIParam param = new ToolAPIParam();
        param.setType(schema.getString("type") == null ? "object" : schema.getString("type"));
        param.setDesc(description != null ? description : schema.getString("description"));
        // Type and description are set before this check, so a schema met again inside its own
        // expansion yields a shallow param without items or properties, which ends the recursion.
        if (!visiting.add(schema)) {
            return param;
        }
        if ("array".equals(param.getType())) {
            param.setItems(toParam(resolve(schema.getJSONObject("items")), null));
        }
        JSONObject properties = schema.getJSONObject("properties");
        for (String name : properties == null ? new JSONObject().keySet() : properties.keySet()) {
            param.properties().put(name, toParam(resolve(properties.getJSONObject(name)), null));
        }
        // Removing the schema lets it expand again where it reappears outside its own subtree,
        // such as one $ref used by two sibling properties.
        visiting.remove(schema);
        return param;
    }

    /** $ref 指向 components.schemas 时取其定义 */
    private JSONObject resolve(JSONObject schema) {
        if (schema == null) {
            // An empty object in place of null lets callers read keys without checks; toParam
            // treats it as type object and example as {}.
            return new JSONObject();
        }
        String ref = schema.getString("$ref");
        if (ref == null) {
            return schema;
        }
        JSONObject schemas = openAPI.getComponents() == null ? null : openAPI.getComponents().getJSONObject("schemas");
        // The name is the text after the last slash, so #/components/schemas/Pet looks up Pet. An
        // unknown name gives an empty schema, and a found target is resolved again so a chain of
        // refs is followed.
        JSONObject target = schemas == null ? null : schemas.getJSONObject(ref.substring(ref.lastIndexOf('/') + 1));
        return target == null ? new JSONObject() : resolve(target);
    }

    /** 按 schema 生成示例：字符串 ""，数字 0，布尔 false，对象与数组按其属性与元素 */
    private Object example(JSONObject schema) {
        // A missing or unrecognised type falls through to the object branch below.
        String type = schema.getString("type");
        if ("array".equals(type)) {
            JSONArray array = new JSONArray();
            // An array yields one sample element, or an empty array when the same schema is
            // already being expanded.
            if (visiting.add(schema)) {
                array.add(example(resolve(schema.getJSONObject("items"))));
                visiting.remove(schema);
            }
            return array;
        }
        if ("integer".equals(type) || "number".equals(type)) {
            return 0;
        }
        if ("boolean".equals(type)) {
            return Boolean.FALSE;
        }
        if ("string".equals(type)) {
            return "";
        }
        JSONObject object = new JSONObject(true);
        if (!visiting.add(schema)) {
            return object;
        }
        JSONObject properties = schema.getJSONObject("properties");
        for (String name : properties == null ? new JSONObject().keySet() : properties.keySet()) {
            object.put(name, example(resolve(properties.getJSONObject(name))));
        }
        visiting.remove(schema);
        return object;
    }
}
