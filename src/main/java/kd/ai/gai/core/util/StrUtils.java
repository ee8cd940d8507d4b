package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 字符串工具
 */
public class StrUtils {

    /**
     * 是否为 JSON 对象文本
     */
    public static boolean isValidJSONObject(String text) {
        return parse(text) instanceof JSONObject;
    }

    /**
     * 是否为 JSON 数组文本
     */
    public static boolean isValidJSONArray(String text) {
        return parse(text) instanceof JSONArray;
    }

    private static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
