/*
 * Loop block node that fixes its input group to LOOP_VAR_GROUP at construction. When references
 * are compiled, it passes its array group and inner group names to the shared
 * ArrayBlockAction.compileItemParams. The three Var lists are plain holders and are null until
 * set.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 循环节点：块内节点按循环数组（LOOP_ARR_GROUP）逐个元素执行，循环变量在 LOOP_VAR_GROUP；
 * 旧版的循环数组变量、循环变量和输出变量在各自的列表中。
 */
public class LoopAction extends Action implements ArrayBlockAction {
    private List<Var> varList;
    private List<Var> loopVarList;
    private List<Var> outputVars;

    /** The loop's own input tree holds its loop variables (LOOP_VAR_GROUP), which the inner nodes read and set. */
    public LoopAction() {
        setInputParamGroup("LOOP_VAR_GROUP");
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getLoopVarList() {
        return loopVarList;
    }

    public void setLoopVarList(List<Var> loopVarList) {
        this.loopVarList = loopVarList;
    }

    public List<Var> getOutputVars() {
        return outputVars;
    }

    public void setOutputVars(List<Var> outputVars) {
        this.outputVars = outputVars;
    }

    @Override
    public void compileParamReference(Flow flow) {
        // The first name is the group holding the arrays to iterate and the second is the per-item
        // group seen by inner nodes; ParallelAction passes its own pair to the same helper.
        ArrayBlockAction.compileItemParams(this, flow, "LOOP_ARR_GROUP", "LOOP_ARR_INNER_GROUP");
    }
}
