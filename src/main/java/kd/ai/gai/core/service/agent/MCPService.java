/*
 * Speaks MCP over Streamable HTTP as a JSON-RPC client. Each public call parses the tool config
 * and opens its own HTTP client. It then runs a full handshake (initialize, then the initialized
 * notification) before sending the wanted method. The session id that the server returns in the
 * Mcp-Session-Id header is held in a one-element array shared by the three posts of that call, so
 * the later posts carry it. Replies are read as plain JSON or as an SSE stream, and JSON-RPC
 * errors and HTTP failures are thrown as IllegalStateException.
 */
package kd.ai.gai.core.service.agent;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.mcp.spec.McpSchema;

/**
 * MCP 客户端（Streamable HTTP）：向工具配置的 url 发 JSON-RPC 请求，先 initialize，再 tools/list 或 tools/call。
 * 应答可以是 JSON，也可以是 SSE（取 data 行）
 */
public class MCPService {

    private static final MCPService SERVICE = new MCPService();
    private static final String PROTOCOL_VERSION = "2025-03-26";
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Shared by all threads and calls, so ids only grow. For example, with the counter at 4, a
     * call sends initialize with id 5 and its method with id 6, because the notification takes no
     * id.
     */
    private final AtomicLong ids = new AtomicLong();

    public static MCPService getService() {
        return SERVICE;
    }

    /**
     * 服务的工具列表
     */
    public McpSchema.ListToolsResult toolsList(String configJson) throws Exception {
        JSONObject config = JSON.parseObject(configJson);
        JSONObject result = request(config, "tools/list", new JSONObject());
        // The fastjson result is serialized back to text and read by Jackson into the MCP schema
        // type.
        return new ObjectMapper().readValue(result.toJSONString(), McpSchema.ListToolsResult.class);
    }

    /**
     * 调用工具：数据为 tools/call 的结果 {content, isError}
     */
    public BaseResult callApi(String configJson, BaseAPI api) throws Exception {
        JSONObject config = JSON.parseObject(configJson);
        // The ordered object keeps name before arguments, and missing tool params become an empty
        // arguments object rather than null.
        JSONObject params = new JSONObject(true);
        params.put("name", api.getOperationId());
        params.put("arguments", api.getToolParams() == null ? new JSONObject() : api.getToolParams());
        // The API's extra headers go to every post of the handshake as well, and failures come
        // back as exceptions, never as a failed result.
        return BaseResult.success(request(config, "tools/call", params, api.getHeader()));
    }

    private JSONObject request(JSONObject config, String method, JSONObject params) throws Exception {
        return request(config, method, params, null);
    }

    private JSONObject request(JSONObject config, String method, JSONObject params, Map<String, String> headers) throws Exception {
        String url = config.getString("url");
        // A new client is built per call and closed when the call ends, so no session outlives one
        // request.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build()).build()) {
            JSONObject init = new JSONObject(true);
            init.put("protocolVersion", PROTOCOL_VERSION);
            init.put("capabilities", new JSONObject());
            init.put("clientInfo", new JSONObject().fluentPut("name", "gai").fluentPut("version", "1.0"));
            String[] session = new String[1];
            send(client, url, config, headers, session, message("initialize", init, true));
            send(client, url, config, headers, session, message("notifications/initialized", null, false));
            JSONObject answer = send(client, url, config, headers, session, message(method, params, true));
            // An error object in the answer becomes an IllegalStateException carrying its message.
            if (answer.containsKey("error")) {
                throw new IllegalStateException(answer.getJSONObject("error").getString("message"));
            }
            return answer.getJSONObject("result");
        }
    }

    private JSONObject message(String method, JSONObject params, boolean request) {
        JSONObject message = new JSONObject(true);
        message.put("jsonrpc", "2.0");
        // Notifications get no id, and send relies on this to skip reading their reply.
        if (request) {
            message.put("id", ids.incrementAndGet());
        }
        message.put("method", method);
        if (params != null) {
            message.put("params", params);
        }
        return message;
    }

    private JSONObject send(CloseableHttpClient client, String url, JSONObject config, Map<String, String> headers, String[] session,
            JSONObject message) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setHeader("Accept", "application/json, text/event-stream");
        if (session[0] != null) {
            post.setHeader("Mcp-Session-Id", session[0]);
        }
        JSONObject service = config.getJSONObject("serviceConfig");
        // Service-level auth adds one header named by paramName, holding the stored value after
        // decoding. Caller headers set afterwards replace a header of the same name.
        if (AuthType.SERVICE.getType().equals(config.getString("authtype")) && service != null) {
            post.setHeader(service.getString("paramName"), ToolUtils.decoderToolAuthSecret(service.getString("paramValue")));
        }
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(message.toJSONString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = client.execute(post)) {
            // The session id is taken before the status check, so even a failing reply updates it.
            Header id = response.getFirstHeader("Mcp-Session-Id");
            if (id != null) {
                session[0] = id.getValue();
            }
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status of 300 or more fails with only the code, and the body read above is
            // dropped.
            if (status >= 300) {
                throw new IllegalStateException("HTTP " + status);
            }
            // Notifications expect no JSON-RPC reply, so their body is not parsed.
            if (!message.containsKey("id")) {
                return new JSONObject();
            }
            // For an SSE body, the first data line whose id equals the request id is the answer.
            // Ids are compared as strings, so 5 and "5" match, and trim also removes a trailing
            // carriage return.
            for (String line : body.split("\n")) {
                if (line.startsWith("data:")) {
                    JSONObject data = JSON.parseObject(line.substring(5).trim());
                    if (data != null && String.valueOf(message.get("id")).equals(String.valueOf(data.get("id")))) {
                        return data;
                    }
                }
            }
            // When no data line matches, the whole body is parsed as a plain JSON reply.
            return JSON.parseObject(body);
        }
    }
}
