/*
 * Tells JSON object text from YAML mapping text and converts YAML to JSON text, using fastjson for
 * the JSON test and Jackson for YAML.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

/**
 * JSON 与 YAML 文本的识别与转换
 */
public class JsonExtractor {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * 是否为 JSON 对象文本
     */
    public static boolean isValidJson(String text) {
        // Only text whose first non-blank character is an opening brace is parsed, so a top-level
        // array never counts.
        if (text == null || !text.trim().startsWith("{")) {
            return false;
        }
        try {
            return JSON.parse(text) instanceof JSONObject;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否为 YAML 映射文本（纯文本或 URL 不算）
     */
    public static boolean isValidYaml(String text) {
        try {
            // A plain word or a URL parses as a text node, not an object, so isObject fails for
            // it.
            JsonNode node = YAML.readTree(text);
            return node != null && node.isObject();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * YAML 文本转 JSON 文本
     */
    public static String convertString(String yaml) throws Exception {
        // Parse and write errors are thrown to the caller, unlike the two checks above.
        return JSON_MAPPER.writeValueAsString(YAML.readTree(yaml));
    }
}
