/*
 * Stores validation results in two page-cache maps keyed by node or transfer id: one holds config
 * checks and the other holds reference-parameter checks. Writers go through put, which reloads a
 * map, replaces entries by id and writes the map back. Readers get a merged view from
 * mergeAllValidateInfos, which folds both maps into one result per id on every call. remove and
 * clear always act on both keys together, so the two maps stay in step.
 */
package kd.ai.gai.plugin.flow.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.bos.form.IPageCache;

/**
 * 节点和连线的校验结果，按 id 保存在设计器的页面缓存中：节点配置的校验与引用参数的校验分开保存，
 * 取出时合并（有错误即为错误，其次警告；提示逐行连接）。
 */
public class ValidateInfoManager {
    private static final String NODE_KEY = "ValidateInfoManager_node";
    private static final String REFRENCE_KEY = "ValidateInfoManager_refrence";
    private final IPageCache cache;

    public ValidateInfoManager(IPageCache cache) {
        this.cache = cache;
    }

    private Map<Integer, NodeValidateInfo> load(String key) {
        Map<Integer, NodeValidateInfo> map = new LinkedHashMap<>();
        String json = cache.get(key);
        if (json != null) {
            for (Map.Entry<String, Object> e : JSON.parseObject(json).entrySet()) {
                // Keys come back from JSON as strings and are turned into Integer ids so that they
                // match info.getNodeId().
                map.put(Integer.valueOf(e.getKey()), ((JSONObject) e.getValue()).toJavaObject(NodeValidateInfo.class));
            }
        }
        return map;
    }

    private void put(String key, List<NodeValidateInfo> infos) {
        Map<Integer, NodeValidateInfo> map = load(key);
        for (NodeValidateInfo info : infos) {
            // A result with the same id replaces the earlier entry, so each map holds at most one
            // result per id and per kind.
            map.put(info.getNodeId(), info);
        }
        cache.put(key, JSON.toJSONString(map));
    }

    public void addNodeValidateInfo(NodeValidateInfo info) {
        put(NODE_KEY, Collections.singletonList(info));
    }

    public void addNodeRefrenceParamValidateInfo(NodeValidateInfo info) {
        put(REFRENCE_KEY, Collections.singletonList(info));
    }

    public void addNodeRefrenceParamValidateInfo(List<NodeValidateInfo> infos) {
        put(REFRENCE_KEY, infos);
    }

    /**
     * 该节点（或连线）合并后的校验结果，没有时为 null。
     */
    public NodeValidateInfo getNodeValidateInfo(int nodeId) {
        for (NodeValidateInfo info : mergeAllValidateInfos()) {
            if (info.getNodeId() == nodeId) {
                return info;
            }
        }
        return null;
    }

    public void remove(List<Integer> ids) {
        for (String key : new String[]{NODE_KEY, REFRENCE_KEY}) {
            Map<Integer, NodeValidateInfo> map = load(key);
            // Ids with no entry are ignored, and the map is written back even when nothing was
            // removed.
            map.keySet().removeAll(ids);
            cache.put(key, JSON.toJSONString(map));
        }
    }

    public void clear() {
        cache.remove(NODE_KEY);
        cache.remove(REFRENCE_KEY);
    }

    public List<NodeValidateInfo> mergeAllValidateInfos() {
        Map<Integer, NodeValidateInfo> merged = new LinkedHashMap<>();
        for (String key : new String[]{NODE_KEY, REFRENCE_KEY}) {
            for (NodeValidateInfo info : load(key).values()) {
                NodeValidateInfo m = merged.get(info.getNodeId());
                if (m == null) {
                    // The first result for an id is copied, so the setters below change the copy
                    // and not the loaded object.
                    merged.put(info.getNodeId(), info.copy());
                    continue;
                }
                m.setStatus(worse(m.getStatus(), info.getStatus()));
                String message = info.getValidMessage();
                if (message != null && !message.isEmpty()) {
                    // The config map is read before the reference map, so for one id a config
                    // message "a" and a reference message "b" merge into "a\nb". A null or empty
                    // message leaves the merged text unchanged.
                    m.setValidMessage(m.getValidMessage() == null || m.getValidMessage().isEmpty() ? message : m.getValidMessage() + "\n" + message);
                }
            }
        }
        return new ArrayList<>(merged.values());
    }

    private static String worse(String a, String b) {
        // ERROR is tested before WARNING, so worse(WARNING, ERROR) gives ERROR. A pair holding
        // neither value, including nulls or unknown strings, falls through to PASS.
        for (NodeValidateInfo.ValidateStatus status : new NodeValidateInfo.ValidateStatus[]{NodeValidateInfo.ValidateStatus.ERROR, NodeValidateInfo.ValidateStatus.WARNING}) {
            if (status.getValue().equals(a) || status.getValue().equals(b)) {
                return status.getValue();
            }
        }
        return NodeValidateInfo.ValidateStatus.PASS.getValue();
    }
}
