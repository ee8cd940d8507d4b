/*
 * Addresses a value inside a node's output. The node id and the output parameter name select the
 * stored output, and propertyPath steps into it. ParamPathHelper builds a path from its text form,
 * getFullPath turns it back into text, and FlowEngine follows the same segments at run time. The
 * derived getters are marked serialize = false, so only the three fields are written to JSON.
 */
package kd.ai.gai.core.flow.param.define;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 对上游节点输出参数的引用路径：节点 id、输出参数名，以及参数内部的属性路径
 * （"[*]" 是数组元素，其余是对象属性）。完整路径如 "3.out.a"、"5.list[*].name"。
 */
public class NodeParamPath {
    private String nodeId;
    private String outputParamName;
    private List<String> propertyPath = new ArrayList<>();

    public NodeParamPath() {
    }

    public NodeParamPath(String nodeId, String outputParamName) {
        this.nodeId = nodeId;
        this.outputParamName = outputParamName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @JSONField(serialize = false)
    public int getNodeIdAtInt() {
        // Throws NumberFormatException when nodeId is null or not a decimal integer.
        return Integer.parseInt(nodeId);
    }

    public String getOutputParamName() {
        return outputParamName;
    }

    public void setOutputParamName(String outputParamName) {
        this.outputParamName = outputParamName;
    }

    public List<String> getPropertyPath() {
        return propertyPath;
    }

    public void setPropertyPath(List<String> propertyPath) {
        this.propertyPath = propertyPath;
    }

    /**
     * 节点 id、参数名和属性路径连成的完整路径。
     */
    @JSONField(serialize = false)
    public String getFullPath() {
        StringBuilder sb = new StringBuilder(nodeId).append('.').append(outputParamName);
        if (propertyPath != null) {
            for (String segment : propertyPath) {
                // Element markers are attached without a dot: segments ["[*]", "name"] after
                // 5.list give 5.list[*].name, which parseFullPath reads back into the same
                // segments.
                sb.append("[*]".equals(segment) ? "" : ".").append(segment);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getFullPath();
    }
}
