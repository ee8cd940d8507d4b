/*
 * Turns a batch operation event into an OperationRecord with JsonUtil and binds that record to a
 * new BatchEventFactory. It then registers seven batch handlers covering node creation, copying,
 * transfer creation, node and transfer deletion, setting the current node and config status
 * changes. Finally it calls doHandler, and the factory decides which handlers act on the record.
 */
package kd.ai.gai.plugin.flow.event;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.plugin.flow.event.batch.BatchChangeConfigStatusEvent;
import kd.ai.gai.plugin.flow.event.batch.BatchCopyEvent;
import kd.ai.gai.plugin.flow.event.batch.BatchDeleteNodeEvent;
import kd.ai.gai.plugin.flow.event.batch.BatchDeleteTransfersEvent;
import kd.ai.gai.plugin.flow.event.batch.BatchEventFactory;
import kd.ai.gai.plugin.flow.event.batch.BatchNewNodeEvent;
import kd.ai.gai.plugin.flow.event.batch.BatchNewTransfersEvent;
import kd.ai.gai.plugin.flow.event.batch.BatchSetCurrentNodeEvent;
import kd.ai.gai.plugin.flow.model.OperationRecord;

/**
 * 批量节点处理器事件处理器
 *
 * 负责处理流设计器中各种批量节点操作的事件处理，包括：
 * <ul>
 *   <li>批量新建节点</li>
 *   <li>批量复制节点</li>
 *   <li>批量删除节点</li>
 *   <li>批量创建连线</li>
 *   <li>批量删除连线</li>
 *   <li>批量设置当前节点</li>
 *   <li>批量改变配置状态</li>
 * </ul>
 *
 * 事件处理流程：
 * 1. 将JSON格式的事件参数反序列化为OperationRecord对象
 * 2. 创建BatchEventFactory工厂并添加各种类型的批量操作处理器
 * 3. 调用工厂的doHandler方法执行处理
 */
public class BatchNodeEventHandler implements IEventHandler {

    /**
     * 处理批量节点相关的事件
     *
     * 支持的批量操作包括：新建节点、复制节点、删除节点、创建连线、删除连线等。
     *
     * @param eventArgs JSON格式的事件参数，包含要执行的批量操作信息
     */
    @Override
    public void handleEvent(String eventArgs) {
        // 将JSON格式的事件参数反序列化为OperationRecord对象
        OperationRecord operationRecord = JsonUtil.fromJson(eventArgs, OperationRecord.class);

        // 创建批量事件工厂，用于管理和执行各种批量操作
        BatchEventFactory batchEventFactory = new BatchEventFactory(operationRecord);

        // 添加各种批量操作处理器到工厂中
        batchEventFactory.add(new BatchNewNodeEvent());         // 批量新建节点处理器
        // The handlers are created without arguments; only the factory receives the
        // OperationRecord. A new kind of batch operation therefore needs its handler registered
        // here, before doHandler is called.
        batchEventFactory.add(new BatchCopyEvent());            // 批量复制节点处理器
        batchEventFactory.add(new BatchNewTransfersEvent());    // 批量创建连线处理器
        batchEventFactory.add(new BatchDeleteNodeEvent());      // 批量删除节点处理器
        batchEventFactory.add(new BatchDeleteTransfersEvent()); // 批量删除连线处理器
        batchEventFactory.add(new BatchSetCurrentNodeEvent());  // 批量设置当前节点处理器
        batchEventFactory.add(new BatchChangeConfigStatusEvent()); // 批量改变配置状态处理器

        // 执行相应的批量操作处理
        batchEventFactory.doHandler();
    }
}
