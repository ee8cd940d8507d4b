/*
 * Writes fastjson objects and arrays as XML text by recursion: jsonToXmlStr walks objects and
 * arrays, appendValue either recurses into nested JSON or writes escaped text, and elementName
 * lets a config rename elements. No enclosing root element or XML declaration is written.
 */
package kd.ai.gai.core.agent.tool.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * fastjson 数据转 XML 文本
 */
public class FastJsonUtil {

    /**
     * 把 data 追加到 sb：对象的每个属性写成同名元素，数组的每项写成 name 元素；
     * xmlConfig 中属性名对应的 {"name": ...} 给出该属性的元素名
     */
    public static void jsonToXmlStr(String name, JSON data, StringBuffer sb, Boolean root, JSONObject xmlConfig) {
        if (data instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) data).entrySet()) {
                String element = elementName(entry.getKey(), xmlConfig);
                Object value = entry.getValue();
                if (value instanceof JSONArray) {
                    // Arrays get no wrapper: each item becomes its own element named after the
                    // key, e.g. {"a":[1,2]} gives <a>1</a><a>2</a>.
                    jsonToXmlStr(element, (JSONArray) value, sb, Boolean.FALSE, xmlConfig);
                } else {
                    sb.append('<').append(element).append('>');
                    appendValue(element, value, sb, xmlConfig);
                    sb.append("</").append(element).append('>');
                }
            }
        } else if (data instanceof JSONArray) {
            // An array passed in directly uses name for every item; a value that is neither object
            // nor array writes nothing.
            for (Object item : (JSONArray) data) {
                sb.append('<').append(name).append('>');
                appendValue(name, item, sb, xmlConfig);
                sb.append("</").append(name).append('>');
            }
        }
    }

    private static void appendValue(String name, Object value, StringBuffer sb, JSONObject xmlConfig) {
        if (value instanceof JSON) {
            jsonToXmlStr(name, (JSON) value, sb, Boolean.FALSE, xmlConfig);
        } else if (value != null) {
            // Escapes &, < and > only; a null value leaves an empty element.
            sb.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
    }

    private static String elementName(String key, JSONObject xmlConfig) {
        JSONObject config = xmlConfig == null ? null : xmlConfig.getJSONObject(key);
        String name = config == null ? null : config.getString("name");
        // Looked up by the original key, e.g. xmlConfig {"id":{"name":"Code"}} turns key id into
        // <Code>; a missing or empty name keeps the key.
        return name == null || name.isEmpty() ? key : name;
    }
}
