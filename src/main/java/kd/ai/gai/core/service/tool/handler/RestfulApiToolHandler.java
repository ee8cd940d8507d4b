/*
 * Base handler for RESTful API tools. It turns a parameter tree of rows linked by id and pid into
 * a nested name-to-schema JSON object, maintains the apiList of interfaces in a tool's
 * configuration, and looks one up by operationId. parse turns the stored entry into a
 * ToolOperation, whose path, method and inputSchema exec then uses. exec routes each input to the
 * path, query string, a header or a JSON body, adds service authorization, sends the call with
 * Apache HttpClient and wraps the reply in a BaseResult. Subclasses change only the key under
 * which parameter descriptions are written.
 */
package kd.ai.gai.core.service.tool.handler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolExecutionRequest;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * RESTful API 工具：参数树写成 JSON Schema 式的参数（参数名到 {type, desc, default, paramWay, items, properties}），
 * 接口加入配置，按配置发出 HTTP 请求
 */
public class RestfulApiToolHandler implements ToolTypeHandler {

    /**
     * Used for both the connect timeout and the socket read timeout of exec, so a call can wait up
     * to 30 seconds for each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Key for the localized parameter description in each schema entry; McpToolHandler overrides
     * it to write "description" instead.
     */
    protected String descKey() {
        return "desc";
    }

    @Override
    public void buildParamJson(DynamicObjectCollection rows, JSONObject json, ApiParamTarget target) {
        // Starts at the top-level rows (parent null) and lets properties recurse down the tree.
        json.put(target.getKey(), properties(rows, null));
    }

    /**
     * Builds one level of the tree and recurses for each row's children. Because names are checked
     * for duplicates only within params, the same name may appear under different parents.
     */
    private JSONObject properties(DynamicObjectCollection rows, DynamicObject parent) {
        JSONObject params = new JSONObject(true);
        for (DynamicObject row : childRows(rows, parent)) {
            String name = (String) ToolTypeHandler.field(row, "_var_name");
            String type = (String) ToolTypeHandler.field(row, "_var_type");
            if (name == null || name.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("参数名不能为空", "RestfulApiToolHandler_0", "ai-gai-core"));
            }
            if (type == null || type.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请先选择参数类型", "RestfulApiToolHandler_1", "ai-gai-core"));
            }
            // The duplicate check runs before the row's children are built, so the first offending
            // sibling stops the whole conversion.
            if (params.containsKey(name)) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数【%s】重复，请检查", "RestfulApiToolHandler_2", "ai-gai-core"), name));
            }
            JSONObject param = new JSONObject(true);
            JSONObject schema = param;
            // An "array<T>" type becomes an array whose items schema has type T. For example
            // "array<float>" gives {type:array, items:{type:number}}; substring(6, length-1)
            // strips "array<" and the closing ">".
            if (type.startsWith("array<")) {
                param.put("type", "array");
                schema = new JSONObject(true);
                schema.put("type", schemaType(type.substring(6, type.length() - 1)));
                param.put("items", schema);
            } else {
                param.put("type", schemaType(type));
            }
            param.put(descKey(), MLUtils.getLocaleValue(ToolTypeHandler.field(row, "_var_desc")));
            Object defaultValue = ToolTypeHandler.field(row, "_var_default");
            // A default is written only when its text form is non-empty, so an empty-string
            // default is treated the same as none.
            if (defaultValue != null && !defaultValue.toString().isEmpty()) {
                param.put("default", defaultValue);
            }
            Object paramWay = ToolTypeHandler.field(row, "_var_param_way");
            if (paramWay != null) {
                param.put("paramWay", paramWay);
            }
            // For array parameters, schema points at the items object, so child rows become item
            // properties; for all other types they attach to the parameter itself.
            JSONObject children = properties(rows, row);
            if (!children.isEmpty()) {
                schema.put("properties", children);
            }
            params.put(name, param);
        }
        return params;
    }

    /**
     * Only "float" is renamed, to the schema type "number". Every other type string passes through
     * unchanged.
     */
    private static String schemaType(String type) {
        return "float".equals(type) ? "number" : type;
    }

    /** 父行的子行，按行序；parent 为 null 时取顶层行。没有 id 的行（未插入过子行）没有子行 */
    static List<DynamicObject> childRows(DynamicObjectCollection rows, DynamicObject parent) {
        List<DynamicObject> children = new ArrayList<>();
        // A null parent selects top-level rows, which are rows whose pid is 0 or whose row type
        // has no pid property at all.
        long parentId = parent == null ? 0L : parent.getLong("id");
        // A parent with id 0 would otherwise match every top-level row, including itself, and
        // properties would recurse without end.
        if (parent != null && parentId == 0L) {
            return children;
        }
        for (DynamicObject row : rows) {
            long pid = row.getDynamicObjectType().getProperty("pid") == null ? 0L : row.getLong("pid");
            if (pid == parentId) {
                children.add(row);
            }
        }
        return children;
    }

    /**
     * 接口加入配置的 apiList：row 小于列表长度时替换该位置，否则追加；与其他接口的 operationId 重复时抛 KDBizException。
     * 配置有改变时返回 true
     */
    public Boolean addNewApi(JSONObject config, JSONObject apiInfo, int row) {
        // A missing apiList is created and stored in the config before use, so later reads of the
        // config see it.
        JSONArray apiList = config.getJSONArray("apiList");
        if (apiList == null) {
            apiList = new JSONArray();
            config.put("apiList", apiList);
        }
        String operationId = apiInfo.getString("operationId");
        // The slot being replaced is skipped. For example, with list [A, B] and row 1, operationId
        // B is accepted as a replacement, while operationId A throws.
        for (int i = 0; i < apiList.size(); i++) {
            if (i != row && Objects.equals(operationId, apiList.getJSONObject(i).getString("operationId"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("接口【%s】已存在，请检查", "RestfulApiToolHandler_3", "ai-gai-core"), operationId));
            }
        }
        // A negative row, or one at or past the end, appends. Replacing a slot with an entry whose
        // content is equal returns FALSE and leaves the list untouched.
        if (row >= 0 && row < apiList.size()) {
            if (apiList.getJSONObject(row).equals(apiInfo)) {
                return Boolean.FALSE;
            }
            apiList.set(row, apiInfo);
        } else {
            apiList.add(apiInfo);
        }
        return Boolean.TRUE;
    }

    /**
     * 配置中 operationId 的接口
     */
    public ToolOperation parse(ToolDefinition definition, String operationId) {
        // OrderedField keeps the stored key order, so inputParams come back in the order the
        // parameters were defined.
        JSONObject config = JSON.parseObject(definition.getConfigTag(), Feature.OrderedField);
        JSONArray apiList = config.getJSONArray("apiList");
        // A null apiList ends the loop at once, so a config with no interfaces falls through to
        // the not-found exception.
        for (int i = 0; apiList != null && i < apiList.size(); i++) {
            JSONObject api = apiList.getJSONObject(i);
            if (Objects.equals(operationId, api.getString("operationId"))) {
                ToolOperation operation = new ToolOperation();
                operation.setOperationId(operationId);
                operation.setOperationName(MLUtils.getLocaleValue(api.get("name")));
                operation.setMethod(api.getString("method"));
                // The stored "location" becomes the operation's path, which exec later fills with
                // path parameters.
                operation.setPath(api.getString("location"));
                operation.setContentType(api.getString("contentType"));
                if (api.getJSONObject("inputParams") != null) {
                    operation.setInputSchema(api.getJSONObject("inputParams"));
                }
                return operation;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("接口%s不存在。", "RestfulApiToolHandler_4", "ai-gai-core"), operationId));
    }

    /**
     * 发出请求：入参按 paramWay 放入路径、查询串、请求头或 JSON 请求体；服务授权的参数放入请求头或查询串。
     * 2xx 应答为成功，数据为应答内容
     */
    public BaseResult exec(ToolExecutionRequest request) {
        ToolDefinition definition = request.getDefinition();
        ToolOperation operation = request.getOperation();
        // exec reads only the url, authtype and serviceConfig keys from the config.
        JSONObject config = JSON.parseObject(definition.getConfigTag());
        String path = operation.getPath() == null ? "" : operation.getPath();
        StringBuilder query = new StringBuilder();
        JSONObject body = new JSONObject(true);
        // A missing method defaults to GET. Any other value is upper-cased and passed to
        // RequestBuilder as it stands.
        RequestBuilder builder = RequestBuilder.create(operation.getMethod() == null ? "GET" : operation.getMethod().toUpperCase());
        Map<String, String> values = request.getInputValues();
        JSONObject schema = operation.getInputSchema();
        for (Map.Entry<String, String> value : values.entrySet()) {
            JSONObject param = schema.getJSONObject(value.getKey());
            // Inputs with no schema entry, or with no paramWay, go to the JSON body.
            String way = param == null || param.getString("paramWay") == null ? "body" : param.getString("paramWay");
            if (value.getValue() == null) {
                continue;
            }
            if ("path".equalsIgnoreCase(way)) {
                // Replaces every "{name}" placeholder for this key. A placeholder with no matching
                // input stays in the path literally.
                path = path.replace("{" + value.getKey() + "}", encode(value.getValue()));
            } else if ("query".equalsIgnoreCase(way)) {
                // Both the name and the value are URL-encoded, and pairs are joined with "&" in
                // the map's iteration order.
                query.append(query.length() == 0 ? "" : "&").append(encode(value.getKey())).append('=').append(encode(value.getValue()));
            } else if ("header".equalsIgnoreCase(way)) {
                // Input header values are added as given, without encoding.
                builder.addHeader(value.getKey(), value.getValue());
            } else {
                body.put(value.getKey(), bodyValue(param, value.getValue()));
            }
        }
        // Definition headers are added after the input headers. addHeader appends rather than
        // replaces, so a name present in both is sent twice.
        for (Map.Entry<String, String> header : definition.getHeaderParams().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        JSONObject service = config.getJSONObject("serviceConfig");
        // Service authorization applies only when authtype equals AuthType.SERVICE's type and a
        // serviceConfig exists. The stored paramValue is passed through
        // ToolUtils.decoderToolAuthSecret before it is sent. It goes in the query string when
        // location is "query", and in a header otherwise.
        if (AuthType.SERVICE.getType().equals(config.getString("authtype")) && service != null) {
            String secret = ToolUtils.decoderToolAuthSecret(service.getString("paramValue"));
            if ("query".equalsIgnoreCase(service.getString("location"))) {
                query.append(query.length() == 0 ? "" : "&").append(encode(service.getString("paramName"))).append('=').append(encode(secret));
            } else {
                builder.addHeader(service.getString("paramName"), secret);
            }
        }
        // Trailing slashes are stripped from the base url and a slash is inserted before a
        // relative path. For example, base "x//" and path "items" give "x/items".
        String url = config.getString("url").replaceAll("/+$", "") + (path.startsWith("/") || path.isEmpty() ? path : "/" + path);
        // When the url already contains "?", the query is appended after "&".
        builder.setUri(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
        // A body entity is set only when some input went to the body, so a call with no body
        // inputs sends none.
        if (!body.isEmpty()) {
            builder.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
        }
        builder.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build());
        // A new client is created and closed on every call, so no connections are kept between
        // calls.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(builder.build())) {
            int status = response.getStatusLine().getStatusCode();
            // The reply is read as UTF-8. A reply with no entity is treated as empty text.
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            Object data = text;
            try {
                // JSON replies are returned parsed. Any other reply is returned as the raw text.
                data = JSON.parse(text);
            } catch (Exception e) {
                // 应答不是 JSON 时原样返回
            }
            // Statuses outside 200–299 fail with the status and text in the message, and the
            // parsed data is still attached for the caller.
            if (status < 200 || status >= 300) {
                BaseResult result = BaseResult.fail("HTTP " + status + ": " + text);
                result.setData(data);
                return result;
            }
            return BaseResult.success(data);
        } catch (Exception e) {
            // Connection errors, timeouts and read failures become a failed result carrying only
            // the exception message.
            return BaseResult.fail(e.getMessage());
        }
    }

    /**
     * String-typed and unknown parameters keep the raw text. Other types are parsed as JSON, e.g.
     * "42" becomes 42 and "[1,2]" becomes an array. Text that does not parse, such as "abc" for a
     * number, is sent as the string.
     */
    private static Object bodyValue(JSONObject param, String value) {
        String type = param == null ? "string" : param.getString("type");
        if ("string".equals(type)) {
            return value;
        }
        try {
            return JSON.parse(value);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Uses form encoding, so a space becomes "+". UTF-8 is always supported, so the fallback to
     * the raw value does not trigger for that reason.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }
}
