/*
 * Copies the id, name and type of a flow Action into a node summary through the static parse
 * factory.
 */
package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.engine.flow.Action;

/**
 * 流程中一个节点的简要信息（id、名称、类型），交给节点配置页用。
 */
public class ProcessNode {
    private int nodeId;
    private String nodeName;
    private String nodeType;

    /**
     * There are no setters, so this factory is the only way the fields get values; a null action
     * throws NullPointerException at the first getter call.
     */
    public static ProcessNode parse(Action action) {
        ProcessNode node = new ProcessNode();
        node.nodeId = action.getId();
        node.nodeName = action.getName();
        node.nodeType = action.getType();
        return node;
    }

    public int getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }
}
