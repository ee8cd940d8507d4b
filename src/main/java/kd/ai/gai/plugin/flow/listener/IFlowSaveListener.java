/*
 * Save hook for task flow operations: beforeFlowSave by default only forwards to
 * beginFlowSaveTransaction, so each implementer supplies just that one method.
 */
package kd.ai.gai.plugin.flow.listener;

import kd.bos.dataentity.OperateOption;

/**
 * 保存任务流的侦听器：保存前写入任务流对其他数据的引用等。
 */
public interface IFlowSaveListener extends IFlowOperationListener {
    /**
     * 保存前：由各侦听器的保存处理完成。
     */
    default void beforeFlowSave(FlowOperationManager flowOperationManager, OperateOption saveOption) {
        beginFlowSaveTransaction(flowOperationManager, saveOption);
    }

    void beginFlowSaveTransaction(FlowOperationManager flowOperationManager, OperateOption saveOption);
}
