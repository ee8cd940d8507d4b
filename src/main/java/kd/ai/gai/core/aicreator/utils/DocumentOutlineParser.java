/*
 * Reads the outline array of a JSON text into a tree of OutlineNode, recursing through each node's
 * children array, so tree depth follows the JSON nesting.
 */
package kd.ai.gai.core.aicreator.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 报告大纲解析：大纲 JSON 的 "outline" 数组，每个节点 {title, children}。
 */
public class DocumentOutlineParser {

    public static List<OutlineNode> parseOutlineFromJson(String json) {
        // A document without an outline array gives an empty list.
        return nodes(JSONObject.parseObject(json).getJSONArray("outline"));
    }

    private static List<OutlineNode> nodes(JSONArray array) {
        List<OutlineNode> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject node = array.getJSONObject(i);
                // A node without children gets an empty list, never null, so the tree can be
                // walked without null checks; a missing title stays null.
                list.add(new OutlineNode(node.getString("title"), nodes(node.getJSONArray("children"))));
            }
        }
        return list;
    }

    /**
     * 大纲节点：标题与下级节点
     */
    public static class OutlineNode {
        private final String title;
        private final List<OutlineNode> children;

        public OutlineNode(String title, List<OutlineNode> children) {
            this.title = title;
            this.children = children;
        }

        public String getTitle() {
            return title;
        }

        public List<OutlineNode> getChildren() {
            return children;
        }
    }
}
