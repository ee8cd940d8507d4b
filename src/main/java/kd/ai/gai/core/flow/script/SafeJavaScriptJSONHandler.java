/*
 * Recursively copies fastjson JSONObject and JSONArray values into LinkedHashMap and ArrayList,
 * keeping key order, so nested input becomes plain Java collections. Scalars, null and other
 * objects are returned unchanged.
 */
package kd.ai.gai.core.flow.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 把 JSON 中的值转成脚本可用的普通值：对象成为 Map，数组成为 List（逐层），其余不变。
 */
public class SafeJavaScriptJSONHandler {
    public static Object processInputParameter(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).forEach((k, v) -> map.put(k, processInputParameter(v)));
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(processInputParameter(item));
            }
            return list;
        }
        return value;
    }
}
