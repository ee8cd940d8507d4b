/*
 * Keeps one string map per current user id in a static map. The map is created on that user's
 * first get and then shared by all of that user's requests in this JVM.
 */
package kd.ai.gai.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 当前用户会话的缓存（键值）。
 */
public class SessionCache {
    private static final Map<Long, SessionCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static SessionCache get() {
        return CACHES.computeIfAbsent(RequestContext.get().getCurrUserId(), k -> new SessionCache());
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
