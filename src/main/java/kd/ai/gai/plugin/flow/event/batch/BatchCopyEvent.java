/*
 * Adds copied nodes to the process model after filling each copy's incoming and outgoing transfer
 * id lists from the transfers created in the same operation record. It runs only when the record
 * has at least one copy node.
 */
package kd.ai.gai.plugin.flow.event.batch;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.model.CopyNode;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.util.CollectionUtils;

public class BatchCopyEvent extends BatchEvent {
    @Override
    boolean validate() {
        List<CopyNode> copyNodes = operationRecord.getCopyNodes();
        return CollectionUtils.isNotEmpty(copyNodes);
    }

    @Override
    void doHandler() {
        // 更新复制节点输入输出连线信息，若不更新，前端复制节点默认是没有输入输出连线信息的
        List<CopyNode> copyNodes = operationRecord.getCopyNodes();
        List<Transfer> transfers = operationRecord.getNewTransfers();

        for(CopyNode copyNode : copyNodes) {
            int copyNodeId = copyNode.getId();
            // Incoming links are new transfers ending at the copy, outgoing ones those starting
            // from it; e.g. new transfers 10 (5→8) and 11 (8→9) give copy node 8 the in-list [10]
            // and out-list [11].
            List<Integer> transferInList  = transfers.stream().filter(transfer -> transfer.getToNodeId() == copyNodeId).map(Transfer::getId).collect(Collectors.toList());
            List<Integer> transferOutList = transfers.stream().filter(transfer -> transfer.getFromNodeId() == copyNodeId).map(Transfer::getId).collect(Collectors.toList());

            copyNode.setTransferInList(transferInList);
            copyNode.setTransferOutList(transferOutList);
        }

        // Called after the loop so the model receives the filled link lists.
        FlowEditingContext.get().getService(ModelService.class).copyNodes(copyNodes);
    }
}
