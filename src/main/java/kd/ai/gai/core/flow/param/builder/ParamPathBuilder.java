/*
 * Creates a NodeParamPath for a whole node output, with an empty property path, and build always
 * returns that same instance.
 */
package kd.ai.gai.core.flow.param.builder;

import kd.ai.gai.core.flow.param.define.NodeParamPath;

/**
 * 引用路径的构造：节点 id 与它的输出参数名。
 */
public class ParamPathBuilder {
    private final NodeParamPath path;

    private ParamPathBuilder(String nodeId, String outputParamName) {
        this.path = new NodeParamPath(nodeId, outputParamName);
    }

    public static ParamPathBuilder builder(String nodeId, String outputParamName) {
        return new ParamPathBuilder(nodeId, outputParamName);
    }

    public NodeParamPath build() {
        return path;
    }
}
