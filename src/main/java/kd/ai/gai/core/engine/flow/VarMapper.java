/*
 * Maps one input variable of the current node to an output variable of an upstream node in the
 * older property-mode flow.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 旧版（属性模式）入参映射：本节点的变量 inVarName 取上游节点 outNodeId 的变量 outVarName。
 */
public class VarMapper {
    private String inVarName;
    /**
     * An int node id, the same kind of id that Transfer uses for its endpoints.
     */
    private int outNodeId;
    private String outVarName;

    public String getInVarName() {
        return inVarName;
    }

    public void setInVarName(String inVarName) {
        this.inVarName = inVarName;
    }

    public int getOutNodeId() {
        return outNodeId;
    }

    public void setOutNodeId(int outNodeId) {
        this.outNodeId = outNodeId;
    }

    public String getOutVarName() {
        return outVarName;
    }

    public void setOutVarName(String outVarName) {
        this.outVarName = outVarName;
    }
}
