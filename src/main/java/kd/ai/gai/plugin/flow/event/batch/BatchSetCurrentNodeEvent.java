/*
 * Makes the designer's current edit target follow the record's selected target: -1 selects the
 * flow itself, any other id selects a node. For a node it works out the node type from the
 * operation record, using the saved flow only for copies, and whether the node was created in this
 * operation, then passes both to the view. It runs only when a target is set, and a node whose
 * type can't be found raises a KDBizException.
 */
package kd.ai.gai.plugin.flow.event.batch;

import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.model.CopyNode;
import kd.ai.gai.plugin.flow.model.OperationRecord;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;

/**
 * 设置设计器中当前编辑节点处理事件
 */
public class BatchSetCurrentNodeEvent extends BatchEvent {
    @Override
    boolean validate() {
        return null != operationRecord.getSelectTarget();
    }

    @Override
    void doHandler() {
        Integer selectTarget = operationRecord.getSelectTarget();
        // -1 marks the whole flow, so no node type is looked up.
        if (selectTarget == -1) FlowEditingContext.get().getService(ViewService.class).setCurrentEditFlow(true);
        else {
            int nodeType = getNodeType(operationRecord);
            boolean isAddNew = isAddNew(operationRecord);
            FlowEditingContext.get().getService(ViewService.class).setCurrentEditNode(selectTarget, nodeType, isAddNew);
        }
    }

    /**
     * True only when the selected id matches a new node or a copied node in this record; e.g.
     * selecting copy node 12 gives true, selecting a node already saved gives false.
     */
    private boolean isAddNew(OperationRecord operationRecord) {
        Integer selectTarget = operationRecord.getSelectTarget();
        List<Node> newNodes = operationRecord.getNewNodes();
        List<CopyNode> copyNodes = operationRecord.getCopyNodes();
        if ((CollectionUtils.isEmpty(newNodes) && CollectionUtils.isEmpty(copyNodes)) || null == selectTarget)
            return false;
        return newNodes.stream().anyMatch(newNode -> selectTarget.equals(newNode.getId())) || copyNodes.stream().anyMatch(copyNode -> selectTarget.equals(copyNode.getId()));
    }

    /**
     * Searches in a fixed order and returns at the first hit: new nodes by id, then new transfers
     * ending at the target, then copies, whose type is taken from their source node.
     */
    private int getNodeType(OperationRecord operationRecord) {
        if (null == operationRecord.getSelectTarget()) throw new KDBizException(ResManager.loadKDString("当前没有选中的任务流节点，无法获取节点类型。", "BatchSetCurrentNodeEvent_0", "ai-gai-plugin"));
        int selectTarget = operationRecord.getSelectTarget();
        // 在新增节点中查找
        List<Node> newNodes = operationRecord.getNewNodes();
        for (Node newNode : newNodes) {
            if (newNode.getId() == selectTarget) {
                return newNode.getNodeType().getValue();
            }
        }
        // 连线只能是由其他节点转过来，因此只需要查找连线的目标节点是否是选中的节点目前可知是由某个条件节点转过来的
        List<Transfer> newTransfers = operationRecord.getNewTransfers();
        for (Transfer newTransfer : newTransfers) {
            // Any new transfer ending at the target makes it a Condition node, without looking at
            // the node itself.
            if (newTransfer.getToNodeId() == selectTarget) {
                return ProcessNodeType.Condition.getValue();
            }
        }
        // 复制节点
        List<CopyNode> copyNodes = operationRecord.getCopyNodes();
        for (CopyNode copyNode : copyNodes) {
            if (copyNode.getId() == selectTarget) {
                // The source may be new in this record, be a new transfer's target, or already be
                // saved in the model, checked in that order.
                int sourceNodeId = copyNode.getSourceNodeId();
                // 可能对其它若节点的复制，从新增的节点中查找
                newNodes = operationRecord.getNewNodes();
                for (Node newNode : newNodes) {
                    if (newNode.getId() == sourceNodeId) {
                        return newNode.getNodeType().getValue();
                    }
                }
                // 可能对新建连线节点的复制
                newTransfers = operationRecord.getNewTransfers();
                for (Transfer newTransfer : newTransfers) {
                    if (newTransfer.getToNodeId() == sourceNodeId) {
                        return ProcessNodeType.Condition.getValue();
                    }
                }
                // 如果是存储在数据库中了
                Node node = FlowEditingContext.get().getService(ModelService.class).getFlow().findNodeById(sourceNodeId);
                if (null != node) {
                    // Saved nodes give their type by parsing the string type as an int, whereas
                    // new nodes use the node type enum's value.
                    return Integer.parseInt(node.getType());
                }
            }
        }
        // Reached when the target matches no new node, new transfer or resolvable copy.
        throw new KDBizException(ResManager.loadKDString("找不到当前选中节点的类型。", "BatchSetCurrentNodeEvent_1", "ai-gai-plugin"));
    }
}
