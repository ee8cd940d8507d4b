/*
 * Walks a parsed flow JSON depth-first and collects the strings that need translating, keyed by a
 * path built from the keys met on the way. Parsing with OrderedField and storing in a
 * LinkedHashMap keep the entries in document order. Whether a string counts depends on its key, on
 * whether the enclosing object is a node, and on whether that object is marked multilingual.
 */
package kd.ai.gai.mservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * 多语服务：从任务流中抽取需要翻译的词条
 */
public class GaiMLServiceImpl {
    /** 任务流的节点数组 */
    private static final String NODES = "actions";
    /** 开始、结束节点：任务流 JSON 顶层的对象 */
    private static final Set<String> TOP_NODES = new HashSet<>(Arrays.asList("start", "end"));
    /** 多语言变量（customProperties.ismultilang 为 true）的默认值 */
    private static final String MULTILANG_VALUE = "constantValue";
    /** 节点名称（只取节点自身的，参数等的 name 是标识，不翻译） */
    private static final String NODE_NAME = "name";
    /** 任意层级上需要翻译的文本：描述与提示词 */
    private static final Set<String> TEXT_KEYS = new HashSet<>(Arrays.asList("desc", "description", "sysPrompt", "userPrompt", "prompt"));

    /**
     * 抽取任务流 JSON 中的可翻译文本，返回 词条路径 -> 原文。
     * 路径由键名组成，数组元素用其 id（没有 id 时用下标），例如 start.name、actions[2].name、
     * actions[2].promptTemplateContent.sysPrompt、start.params.global.greeting.constantValue（多语言全局变量的默认值），
     * 节点增删不改变其它词条的路径。空白文本不抽取。
     */
    public Map<String, String> extractFlow(String flowJson) {
        Map<String, String> entries = new LinkedHashMap<>();
        walk(JSON.parse(flowJson, Feature.OrderedField), "", false, entries);
        return entries;
    }

    /**
     * node is true only for the objects under the top-level start and end keys and for the items
     * of the top-level actions array. A name is therefore taken from those objects but not from
     * params or deeper objects.
     */
    private void walk(Object value, String path, boolean node, Map<String, String> entries) {
        if (value instanceof JSONObject) {
            Object custom = ((JSONObject) value).get("customProperties");
            // String.valueOf lets both a boolean true and the text "true" mark the object; the
            // flag covers only this object's own keys.
            boolean multiLang = custom instanceof JSONObject && "true".equals(String.valueOf(((JSONObject) custom).get("ismultilang")));
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                String key = entry.getKey();
                String childPath = path.isEmpty() ? key : path + "." + key;
                Object child = entry.getValue();
                if (child instanceof String) {
                    boolean text = TEXT_KEYS.contains(key) || (node && NODE_NAME.equals(key)) || (multiLang && MULTILANG_VALUE.equals(key));
                    if (text && !((String) child).trim().isEmpty()) {
                        entries.put(childPath, (String) child);
                    }
                } else {
                    // Non-string values recurse; numbers, booleans and nulls stop there and are
                    // not collected.
                    walk(child, childPath, path.isEmpty() && TOP_NODES.contains(key), entries);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.size(); i++) {
                Object item = array.get(i);
                Object id = item instanceof JSONObject ? ((JSONObject) item).get("id") : null;
                // An item with id "n3" in actions gets the path actions[n3], and an item without
                // an id uses its index. Two items with the same id share a path, so the later text
                // replaces the earlier one.
                walk(item, path + "[" + (id == null ? String.valueOf(i) : id) + "]", NODES.equals(path), entries);
            }
        }
    }
}
