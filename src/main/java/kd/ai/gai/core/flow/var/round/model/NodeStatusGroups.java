/*
 * Four insertion-ordered maps from node id to RoundNodeMeta, one per node status, serialized as
 * part of RoundContext. RoundContext.nodeStart adds a node to initNodeMetas. nodeEnd removes it
 * from there and adds it to completedNodeMetas or errorNodeMetas, so after a loop one node id can
 * sit in both of those groups.
 */
package kd.ai.gai.core.flow.var.round.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一轮中按状态分组的节点：节点 id -> 该状态下的记录。一个节点可同时在几组中（如循环中已完成一次、又在执行）。
 */
public class NodeStatusGroups {
    /**
     * Insertion order is kept, so the JSON lists nodes in the order they first entered each group.
     */
    private Map<String, RoundNodeMeta> initNodeMetas = new LinkedHashMap<>();
    private Map<String, RoundNodeMeta> completedNodeMetas = new LinkedHashMap<>();
    private Map<String, RoundNodeMeta> errorNodeMetas = new LinkedHashMap<>();
    private Map<String, RoundNodeMeta> stopNodeMetas = new LinkedHashMap<>();

    public Map<String, RoundNodeMeta> getInitNodeMetas() {
        return initNodeMetas;
    }

    public void setInitNodeMetas(Map<String, RoundNodeMeta> initNodeMetas) {
        this.initNodeMetas = initNodeMetas;
    }

    public Map<String, RoundNodeMeta> getCompletedNodeMetas() {
        return completedNodeMetas;
    }

    public void setCompletedNodeMetas(Map<String, RoundNodeMeta> completedNodeMetas) {
        this.completedNodeMetas = completedNodeMetas;
    }

    public Map<String, RoundNodeMeta> getErrorNodeMetas() {
        return errorNodeMetas;
    }

    public void setErrorNodeMetas(Map<String, RoundNodeMeta> errorNodeMetas) {
        this.errorNodeMetas = errorNodeMetas;
    }

    public Map<String, RoundNodeMeta> getStopNodeMetas() {
        return stopNodeMetas;
    }

    public void setStopNodeMetas(Map<String, RoundNodeMeta> stopNodeMetas) {
        this.stopNodeMetas = stopNodeMetas;
    }
}
