/*
 * Looks up the cloud account client through java.util.ServiceLoader.
 */
package kd.ai.gai.vipknowledge.cloud;

import java.util.ServiceLoader;

/**
 * 云账号平台的客户端。实现由宿主提供（java.util.ServiceLoader 登记）。
 */
public interface CloudPlatformClient {
    static CloudPlatformClient get() {
        // Creates a new loader on every call and takes the first registered implementation. If
        // none is registered, next() throws NoSuchElementException.
        return ServiceLoader.load(CloudPlatformClient.class).iterator().next();
    }

    /** 用户是否绑定了云账号。 */
    boolean isBound(long userId);

    /** 绑定了云账号的用户访问目标服务的一次性授权码；未绑定时为 null。 */
    String authCode(String target, long userId);
}
