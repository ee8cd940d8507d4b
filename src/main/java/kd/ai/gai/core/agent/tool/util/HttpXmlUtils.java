/*
 * Fetches a URL with a single GET and returns the body as UTF-8 text.
 */
package kd.ai.gai.core.agent.tool.util;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 取文本
 */
public class HttpXmlUtils {

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * GET 地址的内容；非 2xx 应答返回 null
     */
    public static String get(String url) throws Exception {
        // Connect and socket read both time out after 10 seconds; a timeout or connection error is
        // thrown to the caller.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build();
        // A new client per call, closed together with the response by try-with-resources.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // The body is read before the status test; a 404 or 500 gives null, and so does a 2xx
            // reply without an entity.
            return status >= 200 && status < 300 ? body : null;
        }
    }
}
