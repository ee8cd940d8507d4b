// Outside service stand-in: the vendor's knowledge service (prompt-call over SSE) on this machine's loopback.
// It takes a one-time auth code of the cloud platform stand-in for its target, and streams back the question
// it got: a thinking event, the question in two answer chunks (the last ends the answer) with one source
// entry that links a search for the question.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class VendorKnowledgeService {
    private VendorKnowledgeService() {
    }

    /** Starts the service for the target on a free loopback port; its base URL is "http://" + the server's address. */
    public static HttpServer start(String target) throws IOException {
        return start(target, 0);
    }

    /** Starts the service for the target on this loopback port (0: a free one). */
    public static HttpServer start(String target, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/openapi/cosmic/gpt/prompt-call", exchange -> answer(exchange, target));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String target) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String code = query != null && query.startsWith("auth_code=") ? query.substring("auth_code=".length()) : null;
        if (!"POST".equals(exchange.getRequestMethod()) || !CloudPlatform.useCode(code, target)) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String question = request.getString("question") == null ? "" : request.getString("question");
        String questionId = Integer.toHexString(question.hashCode());
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            send(out, event(question, questionId, true, false));
            int half = question.length() / 2;
            send(out, event(question.substring(0, half), questionId, false, false));
            JSONObject last = event(question.substring(half), questionId, false, true);
            JSONObject source = new JSONObject();
            source.put("title", question);
            source.put("url", "http://" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort()
                    + "/kb/search?q=" + URLEncoder.encode(question, "UTF-8"));
            source.put("order", 1);
            last.put("source", new JSONArray().fluentAdd(source));
            send(out, last);
        }
    }

    private static JSONObject event(String message, String questionId, boolean isThink, boolean answerEnd) {
        JSONObject event = new JSONObject(true);
        event.put("message", message);
        event.put("questionId", questionId);
        event.put("isThink", isThink);
        event.put("answerEnd", answerEnd);
        return event;
    }

    private static void send(OutputStream out, JSONObject event) throws IOException {
        out.write(("data: " + event.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
