/*
 * Buffers writes to a platform page cache keyed by page id. put only records values in a local
 * map, get reads that map first and then the page cache, saveChanges pushes all pending values in
 * one call, and release drops both pending and stored entries. Values are strings; the JSON
 * getters parse them on read.
 */
package kd.ai.gai.core.agent.tool;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

/**
 * 工具页面的缓存：按页面号读写页面缓存，写入先记下，saveChanges 时一并写入，release 时清空
 */
public class ToolPageCache {

    private final IPageCache pageCache;
    private final Map<String, String> changes = new HashMap<>();

    public ToolPageCache(String pageId) {
        this.pageCache = new PageCache(pageId);
    }

    public String get(String key) {
        // containsKey rather than a null test, so a pending put of null still hides the stored
        // value until saved.
        return changes.containsKey(key) ? changes.get(key) : pageCache.get(key);
    }

    public JSONObject getAsObject(String key) {
        String value = get(key);
        // An empty string reads as null, the same as a missing key.
        return value == null || value.isEmpty() ? null : JSON.parseObject(value);
    }

    public JSONArray getAsArray(String key) {
        String value = get(key);
        return value == null || value.isEmpty() ? null : JSON.parseArray(value);
    }

    public void put(String key, String value) {
        changes.put(key, value);
    }

    public void saveChanges() {
        // Nothing reaches the page cache until this runs; pending values are cleared afterwards so
        // a second call writes nothing again.
        pageCache.put(changes);
        changes.clear();
    }

    public void release() {
        changes.clear();
        // Removes every key the page cache reports, not only those written through this object.
        for (String key : pageCache.getAll().keySet()) {
            pageCache.remove(key);
        }
    }
}
