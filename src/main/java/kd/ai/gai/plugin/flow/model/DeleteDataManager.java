/*
 * Keeps a JSON array of deleted nodes under one page-cache key. addNode appends one node, addNodes
 * appends each node in list order, and clear drops the key so the next addNode starts from an
 * empty array.
 */
package kd.ai.gai.plugin.flow.model;

import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.form.IPageCache;

/**
 * 设计器中删除了、保存时要一并删除其关联数据的节点，保存在设计器的页面缓存中。
 */
public class DeleteDataManager {
    private static final String CACHE_KEY = "DeleteDataManager";
    private final IPageCache cache;

    public DeleteDataManager(IPageCache cache) {
        this.cache = cache;
    }

    public void addNode(Node node) {
        // Every call reads, parses, appends and rewrites the whole array, so adding the same node
        // twice stores it twice.
        String json = cache.get(CACHE_KEY);
        JSONArray nodes = json == null ? new JSONArray() : JSONArray.parseArray(json);
        nodes.add(JSONArray.parse(JsonUtil.toJson(node)));
        cache.put(CACHE_KEY, nodes.toJSONString());
    }

    public void addNodes(List<Node> nodes) {
        for (Node node : nodes) {
            addNode(node);
        }
    }

    public void clear() {
        cache.remove(CACHE_KEY);
    }
}
