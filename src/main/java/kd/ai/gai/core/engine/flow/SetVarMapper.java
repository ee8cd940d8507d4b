/*
 * One assignment row of a set-variable node: the value referenced by inParamPath goes to the
 * variable at outParamPath.
 */
package kd.ai.gai.core.engine.flow;

import kd.ai.gai.core.flow.param.define.NodeParamPath;

/**
 * 设置变量节点的一行赋值：把 inParamPath 引用的值赋给 outParamPath 指向的变量。
 */
public class SetVarMapper {
    /**
     * Both paths are null until set.
     */
    private NodeParamPath inParamPath;
    private NodeParamPath outParamPath;

    public NodeParamPath getInParamPath() {
        return inParamPath;
    }

    public void setInParamPath(NodeParamPath inParamPath) {
        this.inParamPath = inParamPath;
    }

    public NodeParamPath getOutParamPath() {
        return outParamPath;
    }

    public void setOutParamPath(NodeParamPath outParamPath) {
        this.outParamPath = outParamPath;
    }
}
