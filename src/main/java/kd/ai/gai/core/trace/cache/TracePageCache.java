/*
 * Buffers page-cache writes for one request of the log-viewing page. Reads see buffered values
 * first, saveChanges copies them to the page cache, and release discards them. Writes reach the
 * session cache only through saveChanges.
 */
package kd.ai.gai.core.trace.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;

/**
 * 日志查看页面的缓存：在本次请求内先记在内存里，saveChanges 时写入页面缓存，release 时丢弃。
 */
public class TracePageCache {
    private final IPageCache pageCache;
    private final Map<String, String> changes = new HashMap<>();

    public TracePageCache(String pageId) {
        // Needs a current session; the page cache is looked up once, when the object is created.
        this.pageCache = SessionManager.getCurrent().getPageCache(pageId);
    }

    public String get(String key) {
        // containsKey is checked rather than a null result, so a buffered null value hides the
        // page cache's value.
        return changes.containsKey(key) ? changes.get(key) : pageCache.get(key);
    }

    public void put(String key, String value) {
        changes.put(key, value);
    }

    public void saveChanges() {
        // Buffered entries are written in HashMap order. The buffer is then cleared, so a second
        // call writes nothing.
        changes.forEach(pageCache::put);
        changes.clear();
    }

    public void release() {
        changes.clear();
    }
}
