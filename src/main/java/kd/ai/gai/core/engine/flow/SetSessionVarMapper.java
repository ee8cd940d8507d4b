package kd.ai.gai.core.engine.flow;

import kd.ai.gai.core.flow.param.define.NodeParamPath;

/**
 * 设置会话变量节点的一行：会话变量取 inParamPath 引用的值。
 */
public class SetSessionVarMapper {
    private NodeParamPath inParamPath;

    public NodeParamPath getInParamPath() {
        return inParamPath;
    }

    public void setInParamPath(NodeParamPath inParamPath) {
        this.inParamPath = inParamPath;
    }
}
