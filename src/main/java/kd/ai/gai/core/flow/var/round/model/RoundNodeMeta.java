/*
 * One node's record in a NodeStatusGroups map. RoundContext.nodeStart sets parentNodeId and counts
 * starts. nodeEnd sets parentNodeId from the run's data, counts ends and appends the execution id
 * as a string.
 */
package kd.ai.gai.core.flow.var.round.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 节点在某一状态下的记录：父节点 id（顶级节点是 RoundContext.NO_PARENT_ID，循环体自身是
 * RoundContext.SELF_PARENT_ID），各次执行的 id，以及执行次数。
 */
public class RoundNodeMeta {
    private String parentNodeId;
    /**
     * Entries in the in-progress group keep this list empty; only their count changes.
     */
    private List<String> nodeExecutionMetas = new ArrayList<>();
    private int nodeExecutionCount;

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public List<String> getNodeExecutionMetas() {
        return nodeExecutionMetas;
    }

    public void setNodeExecutionMetas(List<String> nodeExecutionMetas) {
        this.nodeExecutionMetas = nodeExecutionMetas;
    }

    public int getNodeExecutionCount() {
        return nodeExecutionCount;
    }

    public void setNodeExecutionCount(int nodeExecutionCount) {
        this.nodeExecutionCount = nodeExecutionCount;
    }
}
