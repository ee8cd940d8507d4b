/*
 * Describes system OpenAPI entries as tool interfaces. getApiInfo loads the openapi_apilist
 * records for the given ids from the cache. For each record it builds an interface entry in the
 * same shape RestfulApiToolHandler.addNewApi stores in a tool's apiList. Only custom-type APIs get
 * input parameters, taken from their body parameter rows.
 */
package kd.ai.gai.core.service.tool.handler;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.CosmicOpenAPIConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 内部 MCP 工具（系统 OpenAPI）：接口取自 openapi_apilist，参数名取自自定义 API 的参数分录
 */
public class OpenApiToolHandler extends RestfulApiToolHandler {

    /**
     * 各 API 的接口信息 {openApiId, operationId, name, description, method, inputParams}，按 ids 的顺序，查不到的跳过
     */
    public JSONArray getApiInfo(List<Long> ids) {
        // Keys of the returned map are matched against the Long ids below, so an id with no cached
        // record yields null and is skipped.
        Map<Object, DynamicObject> apis = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "openapi_apilist");
        JSONArray apiList = new JSONArray();
        for (Long id : ids) {
            DynamicObject api = apis.get(id);
            if (api == null) {
                continue;
            }
            // Ordered JSON objects keep the keys in insertion order when the entry is serialized.
            JSONObject info = new JSONObject(true);
            info.put("openApiId", id);
            info.put("operationId", api.getString("number"));
            info.put("name", api.getString("name"));
            info.put("description", api.getString("description"));
            // An httpmethod of 0 maps to GET; every other value, including unknown ones, maps to
            // POST.
            info.put("method", api.getInt("httpmethod") == 0 ? "GET" : "POST");
            info.put("testStatus", "");
            JSONObject inputParams = new JSONObject(true);
            // Non-custom service types keep an empty inputParams object. Every custom parameter is
            // typed "string" whatever its declared type, e.g. rows "a" and "b" give
            // {a:{type:string}, b:{type:string}}.
            if (CosmicOpenAPIConstant.OpenApiServiceType.fromOpenApiServiceType(api.getInt("apiservicetype"))
                    == CosmicOpenAPIConstant.OpenApiServiceType.CUSTOM) {
                for (DynamicObject row : api.getDynamicObjectCollection("bodyentryentity")) {
                    inputParams.put(row.getString("paramname"), new JSONObject().fluentPut("type", "string"));
                }
            }
            info.put("inputParams", inputParams);
            apiList.add(info);
        }
        return apiList;
    }
}
