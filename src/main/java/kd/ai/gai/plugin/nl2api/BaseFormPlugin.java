/*
 * Gives form plugins a shared logger, a label helper and a thin Cache wrapper over the page cache.
 * getCache builds a new wrapper on each call, but every wrapper reads and writes the same page
 * cache, so nothing is lost between them.
 */
package kd.ai.gai.plugin.nl2api;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 表单插件基类：日志、页面缓存（可存取对象列表）与标签文本。
 */
public abstract class BaseFormPlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(BaseFormPlugin.class);

    /**
     * 本页面的缓存。
     */
    public Cache getCache() {
        return new Cache(this.getPageCache());
    }

    /**
     * 设置标签控件的文本
     */
    public void setLabelText(String key, String text) {
        // The getControl result is used directly as a Label; a key for any other control type
        // fails on that cast.
        Label label = this.getControl(key);
        label.setText(text);
    }

    /**
     * 页面缓存：文本原样存取，列表以 JSON 存取。
     */
    public static class Cache {
        private final IPageCache pageCache;

        public Cache(IPageCache pageCache) {
            this.pageCache = pageCache;
        }

        public String get(String key) {
            return pageCache.get(key);
        }

        public void put(String key, String value) {
            pageCache.put(key, value);
        }

        /**
         * Lists are stored as fastjson JSON so that getAsList can parse them back with the element
         * class.
         */
        public void put(String key, List<?> list) {
            pageCache.put(key, JSON.toJSONString(list));
        }

        public void put(Map<String, String> values) {
            pageCache.put(values);
        }

        /**
         * 缓存的列表，没有时为空列表。
         */
        public <T> List<T> getAsList(String key, Class<T> type) {
            String json = pageCache.get(key);
            // A missing or empty entry yields a new mutable list instead of null, so callers can
            // iterate or add to it without a check.
            if (json == null || json.isEmpty()) {
                return new ArrayList<>();
            }
            return JSON.parseArray(json, type);
        }

        public void remove(String key) {
            pageCache.remove(key);
        }

        public void removeWithKeyPrefix(String prefix) {
            // Removes every key that begins with the prefix; e.g. prefix "row_" drops "row_1" and
            // "row_2" but keeps "col_1".
            for (String key : pageCache.getAll().keySet()) {
                if (key.startsWith(prefix)) {
                    pageCache.remove(key);
                }
            }
        }
    }
}
