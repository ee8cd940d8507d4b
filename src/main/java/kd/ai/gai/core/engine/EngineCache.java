package kd.ai.gai.core.engine;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 引擎用的应用缓存：按名称（会话 id，或 "menu_search" 等）取得。
 */
public class EngineCache {
    public static IAppCache getAppCache(String name) {
        return AppCache.get("gai_engine_" + name);
    }
}
