/*
 * One row of a set-session-variable node: an operation from VariableOpEnum, a type, an optional
 * constant value, and input and output NodeParamPath references. It is a plain holder with no
 * logic.
 */
package kd.ai.gai.core.engine.flow;

import kd.ai.gai.core.enuz.VariableOpEnum;
import kd.ai.gai.core.flow.param.define.NodeParamPath;

/**
 * 设置会话变量节点的一行：会话变量取 inParamPath 引用的值。
 */
public class SetSessionVarMapper {
    private NodeParamPath inParamPath;
    /**
     * Null until set; this class does not check it against the other fields.
     */
    private VariableOpEnum variableOp;
    private String type;
    /**
     * The misspelt field name is also the getter and setter name, so it is the bean property name
     * used when the row is serialized; renaming it changes that key.
     */
    private String contantValue;
    private NodeParamPath outParamPath;

    public NodeParamPath getInParamPath() {
        return inParamPath;
    }

    public void setInParamPath(NodeParamPath inParamPath) {
        this.inParamPath = inParamPath;
    }

    public VariableOpEnum getVariableOp() {
        return variableOp;
    }

    public void setVariableOp(VariableOpEnum variableOp) {
        this.variableOp = variableOp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContantValue() {
        return contantValue;
    }

    public void setContantValue(String contantValue) {
        this.contantValue = contantValue;
    }

    public NodeParamPath getOutParamPath() {
        return outParamPath;
    }

    public void setOutParamPath(NodeParamPath outParamPath) {
        this.outParamPath = outParamPath;
    }
}
