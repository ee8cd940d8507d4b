/*
 * Resolves a text or a language map to a single string.
 */
package kd.ai.gai.core.i18n.utils;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * 多语言工具：取多语言值在当前语言下的文本
 */
public class MLUtils {

    /**
     * value 可以是文本，或语言到文本的 Map（JSONObject、OrmLocaleValue）；当前语言无值时取 zh_CN，再取第一个非空值
     */
    public static String getLocaleValue(Object value) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Map)) {
            return value.toString();
        }
        Map<?, ?> map = (Map<?, ?>) value;
        // Example: with language en_US and map {zh_CN: "A", en_US: ""}, the result is "A". If
        // every value is empty, the result is "", and if every value is null, it is null.
        Object text = map.get(RequestContext.get().getLang().name());
        if (text == null || text.toString().isEmpty()) {
            text = map.get("zh_CN");
        }
        if (text == null || text.toString().isEmpty()) {
            for (Object v : map.values()) {
                if (v != null && !v.toString().isEmpty()) {
                    return v.toString();
                }
            }
        }
        return text == null ? null : text.toString();
    }
}
