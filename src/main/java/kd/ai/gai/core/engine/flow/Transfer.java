/*
 * Describes one link in the flow graph: an output slot of one node leads to another node,
 * optionally guarded by a Condition. Nodes are referred to by int id, not by object reference, so
 * a renumbered node breaks every Transfer that names it.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 节点间的连线：从 fromNodeId 的第 outputIndex 个出口到 toNodeId，可带条件。
 */
public class Transfer {
    private int id;
    private int fromNodeId;
    private int toNodeId;
    private int outputIndex;
    /**
     * Null unless set, which is the case for a link with no condition.
     */
    private Condition condition;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFromNodeId() {
        return fromNodeId;
    }

    public void setFromNodeId(int fromNodeId) {
        this.fromNodeId = fromNodeId;
    }

    public int getToNodeId() {
        return toNodeId;
    }

    public void setToNodeId(int toNodeId) {
        this.toNodeId = toNodeId;
    }

    public int getOutputIndex() {
        return outputIndex;
    }

    public void setOutputIndex(int outputIndex) {
        this.outputIndex = outputIndex;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }
}
