/*
 * Turns API documents and tool configurations into OperationParam objects. parserSwaggerConfig
 * normalises a Swagger 2.0 or OpenAPI 3.x JSON document into an OpenAPI model;
 * checkOpenAPIProtocols must run next, since parseOperationParam reads paths without a null test
 * and then flattens every path and method into operations keyed by id.
 * parserSingleRestfulOperationParam builds the same kind of operation from one apiList entry of a
 * tool, with toSchema rewriting its nested parameter tree as schema objects. containsInternalIP
 * resolves a URL's host and reports private or link-local addresses.
 */
package kd.ai.gai.core.agent.tool.util;

import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Info;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Server;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * OpenAPI（3.x 与 Swagger 2.0）文档的解析，工具配置到 OpenAPI 操作的转换，内网地址判断
 */
public class OpenAPIUtils {

    /**
     * Path item keys are compared exactly against this lowercase list, so keys such as parameters
     * or summary are skipped, and so is an uppercase GET key.
     */
    private static final List<String> METHODS = Arrays.asList("get", "post", "put", "delete", "patch", "head", "options", "trace");

    /**
     * 文档 JSON 转 OpenAPI；Swagger 2.0 的 host/basePath 转为服务地址，definitions 转为 components.schemas，body 参数转为请求体
     */
    public static OpenAPI parserSwaggerConfig(JSONObject swagger) {
        OpenAPI openAPI = new OpenAPI();
        // The presence of a swagger key alone picks the format; its value is only stored as the
        // version.
        if (swagger.containsKey("swagger")) {
            // References are rewritten by text replacement over the whole document, so every
            // #/definitions/ string, even inside descriptions, changes before reparsing;
            // OrderedField keeps key order for paths and properties.
            String text = swagger.toJSONString().replace("#/definitions/", "#/components/schemas/");
            swagger = JSON.parseObject(text, Feature.OrderedField);
            // The Swagger version, e.g. 2.0, is stored as openapi, and checkOpenAPIProtocols
            // accepts it through its 2. prefix.
            openAPI.setOpenapi(swagger.getString("swagger"));
            String host = swagger.getString("host");
            // Without host no server is added and the list stays empty.
            if (host != null) {
                JSONArray schemes = swagger.getJSONArray("schemes");
                String scheme = schemes == null || schemes.isEmpty() ? "http" : schemes.getString(0);
                Server server = new Server();
                server.setUrl(scheme + "://" + host + (swagger.getString("basePath") == null ? "" : swagger.getString("basePath")));
                openAPI.getServers().add(server);
            }
            JSONObject components = new JSONObject(true);
            // schemas is null when the document has no definitions.
            components.put("schemas", swagger.getJSONObject("definitions"));
            openAPI.setComponents(components);
            openAPI.setPaths(swagger.getJSONObject("paths"));
            // Edits the paths object already stored in openAPI, so the moves show in the returned
            // model; the top-level consumes is the fallback media type list.
            moveBodyParameters(openAPI.getPaths(), swagger.getJSONArray("consumes"));
        } else {
            openAPI.setOpenapi(swagger.getString("openapi"));
            JSONArray servers = swagger.getJSONArray("servers");
            for (int i = 0; servers != null && i < servers.size(); i++) {
                Server server = new Server();
                // Each url is copied as written, with no variable substitution.
                server.setUrl(servers.getJSONObject(i).getString("url"));
                openAPI.getServers().add(server);
            }
            openAPI.setPaths(swagger.getJSONObject("paths"));
            // Without components the default empty object stays, so getComponents is not null on
            // this branch.
            if (swagger.getJSONObject("components") != null) {
                openAPI.setComponents(swagger.getJSONObject("components"));
            }
        }
        // Both formats keep info at the top level, so this step is shared; a missing info leaves
        // getInfo null.
        JSONObject info = swagger.getJSONObject("info");
        if (info != null) {
            Info i = new Info();
            i.setTitle(info.getString("title"));
            i.setDescription(info.getString("description"));
            openAPI.setInfo(i);
        }
        return openAPI;
    }

    private static void moveBodyParameters(JSONObject paths, JSONArray consumes) {
        // A null paths map iterates an empty key set, so nothing is moved.
        for (String path : paths == null ? new JSONObject().keySet() : paths.keySet()) {
            JSONObject item = paths.getJSONObject(path);
            for (String method : item.keySet()) {
                // Non-method keys such as parameters are skipped, so path-level body parameters
                // stay where they are.
                JSONObject operation = METHODS.contains(method) ? item.getJSONObject(method) : null;
                JSONArray parameters = operation == null ? null : operation.getJSONArray("parameters");
                for (int i = 0; parameters != null && i < parameters.size(); i++) {
                    JSONObject parameter = parameters.getJSONObject(i);
                    if ("body".equals(parameter.getString("in"))) {
                        // Operation-level consumes wins over the document-wide list; with neither,
                        // application/json is used.
                        JSONArray types = operation.getJSONArray("consumes") != null ? operation.getJSONArray("consumes") : consumes;
                        JSONObject content = new JSONObject(true);
                        // e.g. consumes [application/xml] and a body schema S give requestBody
                        // {content:{application/xml:{schema:S}}}.
                        content.put(types == null || types.isEmpty() ? "application/json" : types.getString(0),
                                new JSONObject().fluentPut("schema", parameter.getJSONObject("schema")));
                        operation.put("requestBody", new JSONObject().fluentPut("content", content));
                        // The decrement balances the removal, so the element that shifted into
                        // index i is checked next.
                        parameters.remove(i--);
                    }
                }
            }
        }
    }

    /**
     * 只支持 OpenAPI 3.x 与 Swagger 2.0，且文档须有接口
     */
    public static void checkOpenAPIProtocols(OpenAPI openAPI) {
        String version = openAPI.getOpenapi();
        // Only the prefix is checked: 3.0.1 and 2.0 pass, while 1.2 or a missing version throws.
        if (version == null || !(version.startsWith("3.") || version.startsWith("2."))) {
            throw new KDBizException(ResManager.loadKDString("仅支持OpenAPI 3.x或Swagger 2.0协议的文档。", "OpenAPIUtils_0", "ai-gai-core"));
        }
        if (openAPI.getPaths() == null || openAPI.getPaths().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("文档中没有接口定义。", "OpenAPIUtils_1", "ai-gai-core"));
        }
    }

    /**
     * 文档的全部操作，按 operationId；无 operationId 时取 方法 + 路径（"/" 换为 "_"）
     */
    public static Map<String, OperationParam> parseOperationParam(OpenAPI openAPI) {
        Map<String, OperationParam> operations = new LinkedHashMap<>();
        JSONObject paths = openAPI.getPaths();
        // Needs non-null paths; each path item is read as a JSON object.
        for (String path : paths.keySet()) {
            JSONObject item = paths.getJSONObject(path);
            // Path-level parameters apply to every method under the same path.
            JSONArray common = item.getJSONArray("parameters");
            for (String method : item.keySet()) {
                if (!METHODS.contains(method)) {
                    continue;
                }
                JSONObject operation = item.getJSONObject(method);
                OperationParam param = new OperationParam();
                // Method keys arrive lowercase and are uppercased here, e.g. get becomes GET.
                param.setMethod(method.toUpperCase(Locale.ROOT));
                param.setPath(path);
                param.setSummary(operation.getString("summary"));
                param.setDescription(operation.getString("description"));
                String operationId = operation.getString("operationId");
                // Fallback id example: POST on /pets/{id} gives POST_pets_{id}; equal ids
                // overwrite, so the later operation replaces the earlier one in the map.
                param.setOperationId(operationId != null ? operationId : param.getMethod() + path.replace("/", "_"));
                JSONArray parameters = new JSONArray();
                if (common != null) {
                    // Path-level entries are added before the operation's own, with no
                    // de-duplication by name.
                    parameters.addAll(common);
                }
                if (operation.getJSONArray("parameters") != null) {
                    parameters.addAll(operation.getJSONArray("parameters"));
                }
                param.setParameters(parameters);
                JSONObject requestBody = operation.getJSONObject("requestBody");
                param.setRequestBody(requestBody);
                JSONObject content = requestBody == null ? null : requestBody.getJSONObject("content");
                if (content != null && !content.isEmpty()) {
                    // The first key in content order becomes the content type; the full map stays
                    // in requestBody.
                    param.setContentType(content.keySet().iterator().next());
                }
                param.setResponses(operation.getJSONObject("responses"));
                operations.put(param.getOperationId(), param);
            }
        }
        return operations;
    }

    /**
     * 工具配置中一个接口转为 OpenAPI 操作：query/path/header 入参成为 parameters，body 入参成为请求体
     */
    public static OperationParam parserSingleRestfulOperationParam(String config, String operationId) {
        // OrderedField keeps inputParams in their configured order, which becomes the order of
        // parameters and body properties.
        JSONObject configJo = JSON.parseObject(config, Feature.OrderedField);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONObject api = null;
        for (int i = 0; apiList != null && i < apiList.size(); i++) {
            // The loop does not stop on a match, so if two entries share an id the last one is
            // used.
            if (operationId.equals(apiList.getJSONObject(i).getString("operationId"))) {
                api = apiList.getJSONObject(i);
            }
        }
        if (api == null) {
            // A missing apiList or an unmatched id both end in this exception.
            throw new KDBizException(String.format(ResManager.loadKDString("接口%s不存在。", "OpenAPIUtils_2", "ai-gai-core"), operationId));
        }
        OperationParam param = new OperationParam();
        param.setOperationId(operationId);
        param.setMethod(api.getString("method"));
        param.setPath(api.getString("location"));
        // String.valueOf turns a missing name into the text null rather than a null summary.
        param.setSummary(String.valueOf(api.get("name")));
        param.setContentType(api.getString("contentType"));
        JSONObject inputs = api.getJSONObject("inputParams");
        JSONObject bodyProperties = new JSONObject(true);
        // A missing inputParams acts as an empty map, giving no parameters and no body.
        for (String name : inputs == null ? new JSONObject().keySet() : inputs.keySet()) {
            JSONObject input = inputs.getJSONObject(name);
            String way = input.getString("paramWay");
            // No paramWay, or body in any case, puts the input into the body; any other value,
            // e.g. query or path, is copied as written as the parameter location.
            if (way == null || "body".equalsIgnoreCase(way)) {
                bodyProperties.put(name, toSchema(input));
            } else {
                JSONObject parameter = new JSONObject(true);
                parameter.put("name", name);
                parameter.put("in", way);
                parameter.put("schema", toSchema(input));
                // parameters starts as an empty array, so add needs no null check.
                param.getParameters().add(parameter);
            }
        }
        if (!bodyProperties.isEmpty()) {
            // The configured contentType picks the body media type, default application/json; e.g.
            // inputs city (query) and note (no paramWay) give one query parameter city and a body
            // schema of type object with property note.
            String contentType = param.getContentType() == null ? "application/json" : param.getContentType();
            JSONObject schema = new JSONObject(true).fluentPut("type", "object").fluentPut("properties", bodyProperties);
            JSONObject content = new JSONObject(true).fluentPut(contentType, new JSONObject().fluentPut("schema", schema));
            // requestBody stays null when every input is a parameter.
            param.setRequestBody(new JSONObject().fluentPut("content", content));
        }
        return param;
    }

    /**
     * Maps desc to description and recurses into items and properties; other keys such as paramWay
     * are dropped, so nested inputs keep only type, description and structure.
     */
    private static JSONObject toSchema(JSONObject param) {
        JSONObject schema = new JSONObject(true);
        schema.put("type", param.getString("type"));
        schema.put("description", param.get("desc"));
        if (param.getJSONObject("items") != null) {
            schema.put("items", toSchema(param.getJSONObject("items")));
        }
        JSONObject properties = param.getJSONObject("properties");
        if (properties != null) {
            JSONObject converted = new JSONObject(true);
            for (String name : properties.keySet()) {
                converted.put(name, toSchema(properties.getJSONObject(name)));
            }
            schema.put("properties", converted);
        }
        return schema;
    }

    /**
     * URL 的主机（含域名解析结果、IPv6 地址）是否为内网 IP 段（10.0.0.0/8、172.16.0.0/12、192.168.0.0/16、169.254.0.0/16、fe80::/10、fc00::/7）的地址
     */
    public static boolean containsInternalIP(String url) {
        String host;
        try {
            // Parse failures count as not internal; a null url also lands here because trim runs
            // inside the try.
            host = new URI(url.trim()).getHost();
        } catch (Exception e) {
            return false;
        }
        // Relative URLs and ones without an authority have no host and return false.
        if (host == null) {
            return false;
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            // URI keeps the brackets of an IPv6 literal in getHost, so they are stripped before
            // resolving.
            host = host.substring(1, host.length() - 1);
        }
        try {
            // Names are resolved and every returned address is checked, so a name with any private
            // address counts.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                byte[] bytes = address.getAddress();
                // isSiteLocalAddress covers 10/8, 172.16/12 and 192.168/16, isLinkLocalAddress
                // covers 169.254/16 and fe80::/10, and the byte mask tests fc00::/7: e.g. fd12::
                // has first byte 0xfd, and 0xfd & 0xfe is 0xfc.
                if (address.isSiteLocalAddress() || address.isLinkLocalAddress() || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A resolution failure, such as an unknown host, returns false.
            return false;
        }
        return false;
    }
}
