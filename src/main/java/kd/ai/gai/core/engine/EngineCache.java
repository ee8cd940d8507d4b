/*
 * Hands out caches by name. getAppCache prefixes the name with gai_engine_ for AppCache, and
 * getLocalCache keeps one LocalMemoryCache per name inside this JVM.
 */
package kd.ai.gai.core.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 引擎用的应用缓存：按名称（会话 id，或 "menu_search" 等）取得。
 */
public class EngineCache {
    private static final Map<String, LocalMemoryCache> LOCAL_CACHES = new ConcurrentHashMap<>();

    public static IAppCache getAppCache(String name) {
        return AppCache.get("gai_engine_" + name);
    }

    /**
     * 本服务器内存中的缓存（如流式回答累积的文本），按名称（会话 id）取得。
     */
    public static LocalMemoryCache getLocalCache(String name) {
        // computeIfAbsent creates at most one cache per name, even under concurrent calls; entries
        // are never removed in this class.
        return LOCAL_CACHES.computeIfAbsent(name, key -> new LocalMemoryCache());
    }
}
