/*
 * A node of the session/trace/step log tree, holding an identity, naming, parent link, type,
 * optional display name and a mutable child list. Equality and hashing use only nodeId, so nodes
 * with the same id count as one in sets and maps whatever their other fields. Changing nodeId
 * after inserting a node into a hash set or map breaks its lookup.
 */
package kd.ai.gai.core.trace.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 日志树的节点（会话、trace 或 step）：标识、名称、父节点、类型、显示名称和子节点；标识相同即同一节点。
 */
public class TraceNode {
    private String nodeId;
    private String nodeName;
    private String parentId;
    private String nodeType;
    private String displayName;
    /**
     * Created with the node and never replaced. Callers add children through getChilds.
     */
    private final List<TraceNode> childs = new ArrayList<>();

    public TraceNode() {
    }

    public TraceNode(String nodeId, String nodeName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    public TraceNode(String nodeId, String nodeName, String parentId, String nodeType) {
        this(nodeId, nodeName);
        this.parentId = parentId;
        this.nodeType = nodeType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getParentId() {
        return parentId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the live list, so changes made through it alter this node's children.
     */
    public List<TraceNode> getChilds() {
        return childs;
    }

    @Override
    public boolean equals(Object o) {
        // Two nodes with null ids are equal to each other.
        return o instanceof TraceNode && Objects.equals(nodeId, ((TraceNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }
}
