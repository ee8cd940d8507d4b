/*
 * Deletes nodes and transfers chosen in the flow designer. It first saves the current node's data,
 * then removes the listed nodes and after them the listed transfers through ModelService. For each
 * removal it collects the affected downstream nodes and rechecks their reference parameters. Last,
 * it resends node validation info and puts the view back into flow-editing mode with the split
 * container collapsed.
 */
package kd.ai.gai.plugin.flow.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.ai.gai.plugin.flow.services.ViewService;

/**
 * 删除节点事件处理器
 *
 * 负责处理删除节点事件，包括：
 * 1. 解析事件参数中的要删除的节点ID和连线ID列表
 * 2. 批量删除指定的节点
 * 3. 批量删除指定的连线
 * 4. 发送节点验证信息
 * 5. 更新视图状态
 */
public class DeleteNodeEventHandler implements IEventHandler {

    /**
     * 删除节点事件的处理方法
     *
     * 处理流程：
     * 1. 保存当前节点数据
     * 2. 从事件参数中解析要删除的节点ID列表并执行删除
     * 3. 从事件参数中解析要删除的连线ID列表并执行删除
     * 4. 发送节点验证信息更新
     * 5. 更新视图状态，标记当前正在编辑流程并折叠分割容器
     *
     * @param eventArgs JSON格式的事件参数，包含nodeIds和transferIds数组
     */
    @Override
    public void handleEvent(String eventArgs) {
        // 保存当前节点数据，确保删除前的数据不会丢失
        FlowEditingContext.get().getService(ModelService.class).saveCurrentNodeData(true);

        // 解析事件参数，获取要删除的节点ID列表
        JSONArray deleteNodes = JSON.parseObject(eventArgs).getJSONArray("nodeIds");
        // The event JSON is parsed separately for each key. Both "nodeIds" and "transferIds" are
        // read as arrays and converted to Integer ids.
        List<Integer> deleteNodeIds = deleteNodes.toJavaList(Integer.class);

        // 执行节点删除操作
        deleteNodes(deleteNodeIds);

        // 解析事件参数，获取要删除的连线ID列表
        JSONArray deleteTransfers = JSON.parseObject(eventArgs).getJSONArray("transferIds");
        List<Integer> deleteTransferIds = deleteTransfers.toJavaList(Integer.class);

        // 执行连线删除操作
        deleteTransfers(deleteTransferIds);

        // 发送节点验证信息，更新节点状态
        FlowEditingContext.get().getService(ValidateService.class).sendNodeValidateInfos();

        // 更新视图状态，标记当前正在编辑流程并折叠分割容器
        ViewService viewService = FlowEditingContext.get().getService(ViewService.class);
        // Runs after both deletions and the validation refresh, so the view switches to flow-level
        // editing once the model no longer holds the removed items.
        viewService.setCurrentEditFlow(true);
        viewService.collapseSplitContainer(true);
    }

    /**
     * 删除指定的节点列表
     *
     * 处理流程：
     * 1. 获取模型服务和验证服务
     * 2. 检查每个节点是否存在，只处理存在的节点
     * 3. 收集要删除的节点和相关的子节点（用于验证）
     * 4. 执行删除操作并添加到删除数据管理器
     * 5. 验证相关节点的引用参数
     *
     * @param deleteNodeIds 要删除的节点ID列表
     */
    private void deleteNodes(List<Integer> deleteNodeIds) {
        // An empty or null id list deletes nothing and skips validation.
        if (deleteNodeIds == null || deleteNodeIds.isEmpty()) {
            return;
        }

        ModelService modelService = FlowEditingContext.get().getService(ModelService.class);
        ValidateService validateService = FlowEditingContext.get().getService(ValidateService.class);
        Flow flow = modelService.getFlow();

        // Nodes are resolved before deletion so that the delete-data manager receives the Node
        // objects themselves, not just their ids.
        List<Node> deleteNodes = new ArrayList<>(deleteNodeIds.size());
        // One collector list for all ids: allDownNodes appends each deleted node's downstream
        // nodes into it, and those nodes are revalidated after the deletion.
        List<Node> childNodes = new ArrayList<>(1);

        // 遍历要删除的节点ID，收集存在的节点和相关的子节点
        for (Integer nodeId : deleteNodeIds) {
            // 检查节点是否存在，不存在则跳过
            if (!flow.isExistsNode(nodeId)) {
                // Unknown ids are only skipped here. modelService.deleteNodes later receives the
                // original id list, unknown ids included.
                continue;
            }

            // 找到节点并添加到删除列表
            Node node = flow.findNodeById(nodeId);
            deleteNodes.add(node);

            // 收集所有下游节点，用于后续验证
            flow.allDownNodes(node, childNodes);

            // 如果是块内节点，还需要验证所属的块节点
            if (node.isBlockInnerNode()) {
                // A node inside a block also affects its enclosing block node, so that block node
                // is added for revalidation.
                childNodes.add(flow.findNodeById(node.getBlockNodeId()));
            }
        }

        // 如果没有要删除的节点，直接返回
        if (deleteNodes.isEmpty()) {
            // If none of the ids exist in the flow, nothing is deleted and no validation runs.
            return;
        }

        // 执行节点删除操作
        modelService.deleteNodes(deleteNodeIds, false);

        // 将删除的节点添加到删除数据管理器中
        modelService.getDeleteDataManager().addNodes(deleteNodes);

        // 验证相关节点的引用参数是否正确
        validateService.validateSpecifyNodeRefrenceParams(childNodes);
    }

    /**
     * 删除指定的连线列表
     *
     * 处理流程：
     * 1. 获取模型服务和验证服务
     * 2. 检查每个连线是否存在，不存在则从列表中移除
     * 3. 收集要删除连线的源节点的下游节点（用于验证）
     * 4. 执行删除操作
     * 5. 验证相关节点的引用参数
     *
     * @param deleteTransferIds 要删除的连线ID列表
     */
    private void deleteTransfers(List<Integer> deleteTransferIds) {
        // An empty or null list skips transfer deletion and validation.
        if (deleteTransferIds == null || deleteTransferIds.isEmpty()) {
            return;
        }

        ModelService modelService = FlowEditingContext.get().getService(ModelService.class);
        ValidateService validateService = FlowEditingContext.get().getService(ValidateService.class);
        Flow flow = modelService.getFlow();

        List<Node> childNodes = new ArrayList<>(1);

        // 使用ListIterator安全地遍历和修改列表
        ListIterator<Integer> iterator = deleteTransferIds.listIterator();
        // Unknown transfer ids are removed from the list in place, so the list must be modifiable.
        // Afterwards it holds only existing transfers and is handed straight to deletion.
        while (iterator.hasNext()) {
            int transferId = iterator.next();

            // 检查连线是否存在，不存在则从要删除的列表中移除
            if (!flow.isExistsTransfer(transferId)) {
                iterator.remove();
                continue;
            }

            // 检查连线对应的源节点是否存在
            Transfer transfer = flow.findTransferById(transferId);
            // A transfer whose source node is missing stays in the list and is still deleted; it
            // just adds no nodes to validate.
            if (!flow.isExistsNode(transfer.getFromNodeId())) {
                continue;
            }

            // 源节点没有出线时跳过
            Node fromNode = flow.findNodeById(transfer.getFromNodeId());
            // A source node with no outgoing transfers has nothing downstream to collect.
            List<Integer> outTransferIdList = fromNode.getTransferOutList();
            if (outTransferIdList == null || outTransferIdList.isEmpty()) {
                continue;
            }

            // 收集所有下游节点，用于后续验证
            flow.allDownNodes(fromNode, childNodes);
        }

        // 如果没有要删除的连线，直接返回
        if (deleteTransferIds.isEmpty()) {
            // For example, ids [5, 9] where only 9 exists become [9] and transfer 9 is deleted. If
            // neither exists, the list is empty and the method returns before deleting or
            // validating anything.
            return;
        }

        // 执行连线删除操作
        modelService.deleteNodes(deleteTransferIds, true);

        // 验证相关节点的引用参数是否正确
        validateService.validateSpecifyNodeRefrenceParams(childNodes);
    }
}
