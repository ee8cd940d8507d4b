/*
 * Adds the record's new transfers to the process model, then revalidates the reference parameters
 * of each node one of them points to. Target nodes are looked up in the model's flow after the
 * add, so they reflect the new links. Each distinct target is checked once, and all results are
 * pushed in a single send. Runs only when there is at least one new transfer.
 */
package kd.ai.gai.plugin.flow.event.batch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.bos.util.CollectionUtils;

public class BatchNewTransfersEvent extends BatchEvent {
    @Override
    boolean validate() {
        List<Transfer> newTransfers = operationRecord.getNewTransfers();
        return CollectionUtils.isNotEmpty(newTransfers);
    }

    @Override
    void doHandler() {
        List<Transfer> newTransfers = operationRecord.getNewTransfers();
        FlowEditingContext.get().getService(ModelService.class).newTransfers(newTransfers);
        // 新建连线时, 执行新建连线后目标节点的简单校验逻辑
        // 这里不确定新增的连线具体新增多少个，因此统一将连线新增结束时间后的目标节点都进行一次简单校验
        // 校验的目标节点是从后台的流程模型中获取的
        revalidateAffectedNodes(newTransfers);
    }

    /**
     * Target ids go into a set, so a node reached by several new transfers is validated once; ids
     * not found in the model's flow are skipped, but the results are still sent.
     */
    private void revalidateAffectedNodes(List<Transfer> newTransfers) {
        ModelService modelService = FlowEditingContext.get().getService(ModelService.class);
        ValidateService validateService = FlowEditingContext.get().getService(ValidateService.class);
        Flow flow = modelService.getFlow();
        Set<Integer> affectedNodeIds = new HashSet<>(newTransfers.size());
        for (Transfer transfer : newTransfers) {
            affectedNodeIds.add(transfer.getToNodeId());
        }
        for (Integer nodeId : affectedNodeIds) {
            if (flow.isExistsNode(nodeId)) {
                Node node = flow.findNodeById(nodeId);
                validateService.validateNodeRefrenceParams(nodeId, node.getNodeType(), true);
            }
        }
        // 一次推送所有节点的校验结果更新
        validateService.sendNodeValidateInfos();
    }
}
