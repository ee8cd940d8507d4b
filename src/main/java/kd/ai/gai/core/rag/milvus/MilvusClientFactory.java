/*
 * Builds a new Milvus client on every call, using the current tenant's host, port and
 * connect-timeout settings.
 */
package kd.ai.gai.core.rag.milvus;

import java.util.concurrent.TimeUnit;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;
import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

/**
 * 向量库（Milvus）客户端：地址取租户配置 milvus.host / milvus.port，连接超时（毫秒）milvus.connecttimeout。
 */
public class MilvusClientFactory {
    public static MilvusServiceClient getClient() {
        String tenantId = RequestContext.get().getTenantId();
        String host = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
        // Defaults apply when a setting is absent: port 19530 and a connect timeout of 10000 ms. A
        // missing host falls back to localhost.
        int port = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530);
        int timeout = SystemPropertyUtils.getInteger(tenantId, "milvus.connecttimeout", 10000);
        // Each call creates a fresh client; the caller owns the returned instance.
        return new MilvusServiceClient(ConnectParam.newBuilder().withHost(host == null ? "localhost" : host).withPort(port)
                .withConnectTimeout(timeout, TimeUnit.MILLISECONDS).build());
    }
}
