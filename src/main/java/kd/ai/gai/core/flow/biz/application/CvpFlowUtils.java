/*
 * Fills extracted values into a JSON structure tree, depth-first, changing the tree in place.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 视觉识别流程的工具。
 */
public class CvpFlowUtils {
    /**
     * 把抽取出的值填入结构树：节点的 "key" 在抽取结果中时，节点的 "value" 取该值；子节点（"children"）同样填写。
     */
    @SuppressWarnings("rawtypes")
    public static void fillData(JSONObject node, Map extractMap) {
        if (node == null || extractMap == null) {
            return;
        }
        String key = node.getString("key");
        // Because of containsKey, a key that maps to null still writes null into value. Nodes
        // without a matching key keep their existing value.
        if (key != null && extractMap.containsKey(key)) {
            node.put("value", extractMap.get(key));
        }
        JSONArray children = node.getJSONArray("children");
        // Missing children end the recursion, and each child is filled the same way.
        for (int i = 0; children != null && i < children.size(); i++) {
            fillData(children.getJSONObject(i), extractMap);
        }
    }
}
