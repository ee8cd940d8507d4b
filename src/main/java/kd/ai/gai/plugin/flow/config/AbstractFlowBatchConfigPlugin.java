/*
 * Adds a batch input parameter tree to the base node configuration trees; its group name and its
 * direction are constants, whatever action is passed.
 */
package kd.ai.gai.plugin.flow.config;

import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * 可批量执行的节点的配置：在输入、输出参数树之外，批量输入参数树保存到 BATCH_INPUT_GROUP；
 * 批量输出参数树显示节点批量执行时的输出（每个输出的数组）。
 */
public abstract class AbstractFlowBatchConfigPlugin<T extends BatchAction> extends AbstractFlowConfigPlugin<T> {
    public static final ParamTreeConfig PARAM_TREE_BATCH_INPUT_CONFIG = ParamTreeConfig.createBatchInputConfig();
    public static final ParamTreeConfig PARAM_TREE_BATCH_OUTPUT_CONFIG = ParamTreeConfig.createBatchOutputConfig();

    @Override
    protected void registerParamTreeConfig() {
        // The base class's trees are registered first, and the batch input tree after them.
        super.registerParamTreeConfig();
        this.registerParamTreeConfig(PARAM_TREE_BATCH_INPUT_CONFIG, action -> "BATCH_INPUT_GROUP", action -> ParamDirection.INPUT);
    }
}
