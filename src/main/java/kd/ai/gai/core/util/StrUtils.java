/*
 * Checks and extracts JSON text from free-form strings such as model replies, and formats ids and
 * random short strings. The two JSON checks share parse, which turns blank input and parse errors
 * into null instead of throwing.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * 大模型回复中的 JSON 块：```json 围栏内的文本，否则第一个 { 到最后一个 } 之间的文本；没有时为空串
     */
    public static String extractJsonBlock(String text) {
        if (text == null) {
            return "";
        }
        // The first fenced block wins, with or without a json tag, and the lazy match stops at the
        // nearest closing fence: "a ```json {"x":1}``` b" gives {"x":1}.
        Matcher fenced = Pattern.compile("```(?:json)?\\s*([\\s\\S]*?)```").matcher(text);
        if (fenced.find()) {
            return fenced.group(1).trim();
        }
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        // Without a fence, "ok {"a":{"b":2}} done" gives {"a":{"b":2}}; text whose only } comes
        // before its { gives an empty string.
        return start >= 0 && end > start ? text.substring(start, end + 1) : "";
    }

    /**
     * 长整数的文本；null 为 null
     */
    public static String longAsString(Long value) {
        return value == null ? null : String.valueOf(value);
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

    /**
     * 由小写字母和数字组成的随机短串。
     */
    public static String generateShortUUID(int length) {
        StringBuilder sb = new StringBuilder();
        // Each UUID adds 32 lowercase hex characters, so the result holds only 0-9 and a-f. Length
        // 40 takes two UUIDs cut to 40, and length 0 gives an empty string.
        while (sb.length() < length) {
            sb.append(java.util.UUID.randomUUID().toString().replace("-", ""));
        }
        return sb.substring(0, length);
    }

    /**
     * 长整数的文本（给前端的 id 用文本，免得丢精度）。
     */
    public static String longAsString(long value) {
        return String.valueOf(value);
    }
}
