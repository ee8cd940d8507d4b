/*
 * Adds an on/off batch switch to a node and derives, from its ordinary outputs, the array-typed
 * outputs seen downstream when batching.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 可以批量执行的节点：开启后它对批量输入（BATCH_INPUT_GROUP 中的数组）逐个元素执行，
 * 每个元素在节点内是 BATCH_INNER_GROUP 的参数，下游拿到的是每个输出的数组。
 */
public class BatchAction extends Action {
    private boolean enableBatch;

    public boolean isEnableBatch() {
        return enableBatch;
    }

    public void setEnableBatch(boolean enableBatch) {
        this.enableBatch = enableBatch;
    }

    /**
     * 批量执行时的输出：每个输出参数成为以它为元素的数组。
     */
    @JSONField(serialize = false)
    public List<ParamDefinition> getBatchOutputParams() {
        List<ParamDefinition> list = new ArrayList<>();
        for (ParamDefinition output : getOutputParams()) {
            // Each output keeps its name and becomes the item of a new array, so an output named
            // summary yields an array also named summary; a fresh list is built on every call.
            list.add(new ArrayParamDefinition(output.getName(), output));
        }
        return list;
    }
}
