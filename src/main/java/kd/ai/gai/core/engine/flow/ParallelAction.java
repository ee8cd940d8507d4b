/*
 * Parallel batch block built on BatchAction. It fixes its input group to BATCH_INPUT_GROUP and
 * compiles references by passing BATCH_INPUT_GROUP and BATCH_INNER_GROUP to the shared
 * ArrayBlockAction helper, as LoopAction does with its own groups. It also carries two limits,
 * with defaults of 10 and 200.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 批量执行（并行）块节点：块内节点按批量输入（BATCH_INPUT_GROUP）的数组逐个元素执行。
 */
public class ParallelAction extends BatchAction implements ArrayBlockAction {
    /**
     * These defaults of 10 and 200 hold unless they are set; the setters do no bounds check, so
     * zero or negative values are stored as given.
     */
    private int parallelLimit = 10;
    private int batchLimit = 200;

    /** The block's input tree is its batch input (BATCH_INPUT_GROUP), the arrays it runs over. */
    public ParallelAction() {
        setInputParamGroup("BATCH_INPUT_GROUP");
    }

    @JSONField(serialize = false)
    public List<ParamDefinition> getBatchInputParams() {
        return getParamByGroup("BATCH_INPUT_GROUP");
    }

    @Override
    public void compileParamReference(Flow flow) {
        ArrayBlockAction.compileItemParams(this, flow, "BATCH_INPUT_GROUP", "BATCH_INNER_GROUP");
    }

    public int getParallelLimit() {
        return parallelLimit;
    }

    public void setParallelLimit(int parallelLimit) {
        this.parallelLimit = parallelLimit;
    }

    public int getBatchLimit() {
        return batchLimit;
    }

    public void setBatchLimit(int batchLimit) {
        this.batchLimit = batchLimit;
    }
}
