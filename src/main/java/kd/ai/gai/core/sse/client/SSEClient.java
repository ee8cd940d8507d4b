/*
 * Sends one POST request and reads the reply as a server-sent event stream. request blocks while
 * it writes the body, checks for HTTP 200, and then accumulates "data:" lines until a blank line
 * or the end of the stream. Each finished event goes to the listener with a running index.
 * Failures are logged and reported through onError. onComplete always runs last, after a success
 * or a failure.
 */
package kd.ai.gai.core.sse.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 服务端推送事件（SSE）的客户端：以 POST 发出请求体，逐个读出事件（"data:" 行，空行结束一个事件），
 * 按顺序（index 从 0 起）交给监听；流读完或出错后调用 onComplete。
 */
public class SSEClient {
    private static final Log logger = LogFactory.getLog(SSEClient.class);
    private final SSEConfig config;
    private final SSEEventListener listener;
    private final Context context;

    public SSEClient(SSEConfig config, SSEEventListener listener, Context context) {
        this.config = config;
        this.listener = listener;
        this.context = context;
    }

    public void request() {
        try {
            // A null endpoint makes the URL constructor throw, which lands in the catch below and
            // is reported through onError.
            HttpURLConnection connection = (HttpURLConnection) new URL(config.endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(config.connectTimeout);
            connection.setReadTimeout(config.readTimeout);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Accept", "text/event-stream");
            // Headers with null values are skipped. Headers set here can override the Content-Type
            // and Accept values set above.
            for (Map.Entry<String, String> header : config.headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                // A null request body sends an empty body rather than failing.
                out.write(config.requestBody == null ? new byte[0] : config.requestBody.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, is raised as an IOException
            // and reaches the listener through onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("SSE request of session " + context.getChatSessionId() + " failed: HTTP " + connection.getResponseCode());
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder data = new StringBuilder();
                int index = 0;
                for (String line = reader.readLine(); ; line = reader.readLine()) {
                    // A blank line ends an event, and so does the end of the stream, so a final
                    // event with no trailing blank line is still delivered. For example, "data:
                    // a", "data: b", "" gives the single event "a\nb" with index 0. Blank lines
                    // with nothing pending are ignored.
                    if ((line == null || line.isEmpty()) && data.length() > 0) {
                        listener.onEvent(data.toString(), index++);
                        data.setLength(0);
                    }
                    if (line == null) {
                        break;
                    }
                    if (line.startsWith("data:")) {
                        // The text after "data:" is trimmed. Lines of other kinds, such as
                        // "event:" or "id:", are dropped.
                        data.append(data.length() > 0 ? "\n" : "").append(line.substring(5).trim());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("SSE request failed: " + config.endpoint, e);
            listener.onError(e);
        } finally {
            // Runs after onError on failure as well as after the last event on success, so a
            // listener sees exactly one onComplete per request.
            listener.onComplete();
        }
    }

    /**
     * 请求的地址、请求体、请求头与超时（毫秒）。
     */
    public static class SSEConfig {
        private String endpoint;
        private String requestBody;
        private Map<String, String> headers = new LinkedHashMap<>();
        private int connectTimeout = 10000;
        private int readTimeout = 3 * 60 * 1000;

        public SSEConfig endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public SSEConfig requestBody(String requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public SSEConfig headers(Map<String, String> headers) {
            // Replaces the header map rather than merging into it. A null map would make request
            // fail when it iterates the headers.
            this.headers = headers;
            return this;
        }

        @Override
        public String toString() {
            // Lists only the header names, not their values.
            return "SSEConfig{endpoint=" + endpoint + ", requestBody=" + requestBody + ", headers=" + headers.keySet() + "}";
        }
    }

    /**
     * 事件的监听：每个事件的数据与序号，出错，结束。
     */
    public interface SSEEventListener {
        /**
         * Called on the requesting thread, in stream order, with index counting events from 0.
         */
        void onEvent(String data, int index);

        void onError(Throwable t);

        void onComplete();
    }
}
