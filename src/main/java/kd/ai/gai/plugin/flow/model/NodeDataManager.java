/*
 * Stores per-node config data as one JSON object in the page cache, keyed by node id. Every public
 * call reloads that object through all() and writes it back through store(), so no copy is kept
 * between calls. add also marks the process model as changed.
 */
package kd.ai.gai.plugin.flow.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.plugin.common.NodeConfigData;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;

/**
 * 各节点未写入流程的配置数据，按节点 id 保存在设计器的页面缓存中。有这样的数据时任务流算作已修改。
 */
public class NodeDataManager {
    private static final String CACHE_KEY = "NodeDataManager";
    private final IPageCache cache;
    private final IDataModel processModel;

    public NodeDataManager(IPageCache cache, IDataModel processModel) {
        this.cache = cache;
        this.processModel = processModel;
    }

    private Map<Integer, NodeConfigData> all() {
        Map<Integer, NodeConfigData> map = new LinkedHashMap<>();
        String json = cache.get(CACHE_KEY);
        if (json != null) {
            // JSON object keys are strings, so each one is turned back into an Integer node id; a
            // non-numeric key would throw NumberFormatException.
            for (Map.Entry<String, Object> e : JSON.parseObject(json).entrySet()) {
                map.put(Integer.valueOf(e.getKey()), ((JSONObject) e.getValue()).toJavaObject(NodeConfigData.class));
            }
        }
        return map;
    }

    private void store(Map<Integer, NodeConfigData> map) {
        // An empty map is put as null rather than as an empty JSON object.
        cache.put(CACHE_KEY, map.isEmpty() ? null : JSON.toJSONString(map));
    }

    public NodeConfigData get(int nodeId) {
        return all().get(nodeId);
    }

    public void add(NodeConfigData data) {
        Map<Integer, NodeConfigData> map = all();
        // Entries are keyed by the data's own node id, so adding data for a node that already has
        // an entry replaces that entry.
        map.put(data.getNodeId(), data);
        store(map);
        processModel.setDataChanged(true);
    }

    public void remove(int nodeId) {
        Map<Integer, NodeConfigData> map = all();
        map.remove(nodeId);
        store(map);
    }

    public void clear() {
        cache.remove(CACHE_KEY);
    }
}
