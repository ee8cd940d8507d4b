/*
 * Plain mutable holder for the node or transfer whose config page is open in the designer. It can
 * be built whole through the three-argument constructor or field by field through the no-arg
 * constructor and setters.
 */
package kd.ai.gai.plugin.flow.model;

/**
 * 设计器中正在配置的节点（或连线）：id、类型，以及它的配置页的页面 id。
 */
public class CurrentNodeInfo {
    private int nodeId;
    private int nodeType;
    private String pageId;

    public CurrentNodeInfo() {
    }

    public CurrentNodeInfo(int nodeId, int nodeType, String pageId) {
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.pageId = pageId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
