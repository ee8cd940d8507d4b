/*
 * Holds a task flow as a start node, an end node, a list of other actions and a list of transfers
 * between them. Nodes record transfer ids in their in and out lists, and the design-mode methods
 * keep those lists in step with the transfers list. Lookups are linear scans by id, and the
 * upstream and downstream walks are breadth-first searches over those ids. Node and transfer ids
 * share one counter, so maxNodeId is raised by both append methods and never lowered.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.domain.dto.ProcessNode;

/**
 * 任务流：开始、结束和其余动作节点，节点间的连线。节点和连线的 id 在同一序列中，maxNodeId 是用过的最大 id。
 */
public class Flow {
    private long id;
    private String number;
    private String paramMode;
    private boolean supportParallel;
    private Start start;
    private End end;
    private List<Action> actions = new ArrayList<>();
    private List<Transfer> transfers = new ArrayList<>();
    /**
     * Only raised when nodes or transfers are appended; deleting leaves it unchanged.
     */
    private int maxNodeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParamMode() {
        return paramMode;
    }

    public void setParamMode(String paramMode) {
        this.paramMode = paramMode;
    }

    public boolean isSupportParallel() {
        return supportParallel;
    }

    public void setSupportParallel(boolean supportParallel) {
        this.supportParallel = supportParallel;
    }

    public Start getStart() {
        return start;
    }

    public void setStart(Start start) {
        this.start = start;
    }

    public End getEnd() {
        return end;
    }

    public void setEnd(End end) {
        this.end = end;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        // Null is replaced by an empty list so loops over actions never meet null; setTransfers
        // does the same.
        this.actions = actions == null ? new ArrayList<>() : actions;
    }

    public List<Transfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<Transfer> transfers) {
        this.transfers = transfers == null ? new ArrayList<>() : transfers;
    }

    public int getMaxNodeId() {
        return maxNodeId;
    }

    public void setMaxNodeId(int maxNodeId) {
        this.maxNodeId = maxNodeId;
    }

    // ---------------------------------------------------------------- 查找

    /**
     * 开始、结束或动作节点，没有时为 null。
     */
    public Action findActionById(int nodeId) {
        // Checks start, then end, then the actions in list order, returning the first id match; a
        // null start or end is skipped.
        if (start != null && start.getId() == nodeId) {
            return start;
        }
        if (end != null && end.getId() == nodeId) {
            return end;
        }
        for (Action action : actions) {
            if (action.getId() == nodeId) {
                return action;
            }
        }
        return null;
    }

    public Node findNodeById(int nodeId) {
        return findActionById(nodeId);
    }

    public Transfer findTransferById(int transferId) {
        for (Transfer transfer : transfers) {
            if (transfer.getId() == transferId) {
                return transfer;
            }
        }
        return null;
    }

    public boolean isExistsNode(int nodeId) {
        return findActionById(nodeId) != null;
    }

    public boolean isExistsTransfer(int transferId) {
        return findTransferById(transferId) != null;
    }

    /**
     * 节点所在块节点的 id；不在块内或没有该节点时为 -1。
     */
    public int getBlockNodeIdByActionId(int nodeId) {
        Node node = findNodeById(nodeId);
        // A missing node gives -1 directly; otherwise the value comes from the node itself.
        return node == null ? -1 : node.getBlockNodeId();
    }

    // ---------------------------------------------------------------- 上下游

    public List<ProcessNode> allUpProcessNodes(int nodeId) {
        return allUpProcessNodes(nodeId, false);
    }

    /**
     * 沿进线向上能到达的所有节点，近的在前；includeSelf 时节点自身在最前。
     */
    public List<ProcessNode> allUpProcessNodes(int nodeId, boolean includeSelf) {
        // The set's insertion order is the order nodes are found, which gives the near-first
        // result.
        Set<Integer> visited = new LinkedHashSet<>();
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(nodeId);
        while (!queue.isEmpty()) {
            Node node = findNodeById(queue.poll());
            // Ids reached through a link whose source node is gone are still recorded but not
            // expanded here, and are filtered out below.
            if (node == null) {
                continue;
            }
            for (Integer transferId : node.getTransferInList()) {
                Transfer transfer = findTransferById(transferId);
                // Compares against the starting nodeId, not the current node, so a loop back to
                // the start never adds it; visited.add also stops a node being queued twice. For
                // links 1→2→3, a call with 3 returns 2 then 1, and with includeSelf returns 3, 2,
                // 1.
                if (transfer != null && transfer.getFromNodeId() != nodeId && visited.add(transfer.getFromNodeId())) {
                    queue.add(transfer.getFromNodeId());
                }
            }
        }
        List<ProcessNode> list = new ArrayList<>();
        if (includeSelf && isExistsNode(nodeId)) {
            list.add(ProcessNode.parse(findActionById(nodeId)));
        }
        for (Integer id : visited) {
            // Drops ids that were reached through a link but have no node.
            if (isExistsNode(id)) {
                list.add(ProcessNode.parse(findActionById(id)));
            }
        }
        return list;
    }

    /**
     * 块节点内的所有节点，按流程中的顺序。
     */
    public List<ProcessNode> allBlockInnerProcessNodes(int blockNodeId) {
        List<ProcessNode> list = new ArrayList<>();
        // Only the actions list is scanned, so start and end are never returned.
        for (Action action : actions) {
            if (action.getBlockNodeId() == blockNodeId) {
                list.add(ProcessNode.parse(action));
            }
        }
        return list;
    }

    /**
     * 沿出线向下能到达的所有节点（不含自身），近的在前。
     */
    public List<Node> getAllChildNodes(int nodeId) {
        List<Node> list = new ArrayList<>();
        Node node = findNodeById(nodeId);
        if (node != null) {
            allDownNodes(node, list);
            // A loop leading back to the node would have added it, so it is removed here.
            list.remove(node);
        }
        return list;
    }

    /**
     * 把 node 下游的节点加入 downNodes（已在其中的不再加入）。
     */
    public void allDownNodes(Node node, List<Node> downNodes) {
        // Nodes already in downNodes are neither re-added nor expanded, so passing a non-empty
        // list can cut the walk short; the starting node is added only if a loop reaches it.
        // contains is a linear scan, so large flows cost quadratic time.
        Deque<Node> queue = new ArrayDeque<>();
        queue.add(node);
        while (!queue.isEmpty()) {
            Node current = queue.poll();
            for (Integer transferId : current.getTransferOutList()) {
                Transfer transfer = findTransferById(transferId);
                Node next = transfer == null ? null : findNodeById(transfer.getToNodeId());
                if (next != null && !downNodes.contains(next)) {
                    downNodes.add(next);
                    queue.add(next);
                }
            }
        }
    }

    // ---------------------------------------------------------------- 设计器中的修改

    /**
     * 加入画布上新建的节点（已有的 id 跳过）。
     */
    public void appendNewNodesInFlowDesignMode(List<Node> newNodes) {
        for (Node node : newNodes) {
            if (!isExistsNode(node.getId())) {
                // Each node must be an Action or the cast throws ClassCastException; the existence
                // check also covers the start and end ids.
                actions.add((Action) node);
                maxNodeId = Math.max(maxNodeId, node.getId());
            }
        }
    }

    /**
     * 加入新连线（已有的 id 跳过），并记到两端节点的出线、进线中。
     */
    public void appendNewTransfersInFlowDesignMode(List<Transfer> newTransfers) {
        for (Transfer transfer : newTransfers) {
            if (isExistsTransfer(transfer.getId())) {
                continue;
            }
            transfers.add(transfer);
            // Transfers take ids from the same counter as nodes, so maxNodeId grows here too.
            maxNodeId = Math.max(maxNodeId, transfer.getId());
            Node from = findNodeById(transfer.getFromNodeId());
            // The contains checks keep a transfer id from being listed twice on a node; a missing
            // endpoint leaves the transfer stored but linked on one side only.
            if (from != null && !from.getTransferOutList().contains(transfer.getId())) {
                from.getTransferOutList().add(transfer.getId());
            }
            Node to = findNodeById(transfer.getToNodeId());
            if (to != null && !to.getTransferInList().contains(transfer.getId())) {
                to.getTransferInList().add(transfer.getId());
            }
        }
    }

    /**
     * 删除动作节点及连到它们的连线（开始、结束不能删除）。
     */
    public void deleteNodesInFlowDesignMode(List<Integer> nodeIds) {
        List<Integer> transferIds = new ArrayList<>();
        // Ids are gathered first because deleteTransfersInFlowDesignMode removes from transfers,
        // which would break this loop with ConcurrentModificationException.
        for (Transfer transfer : transfers) {
            if (nodeIds.contains(transfer.getFromNodeId()) || nodeIds.contains(transfer.getToNodeId())) {
                transferIds.add(transfer.getId());
            }
        }
        // Transfers go before nodes so findNodeById can still reach each endpoint to unlink it; if
        // a start or end id is passed, its transfers are removed while the node stays.
        deleteTransfersInFlowDesignMode(transferIds);
        actions.removeIf(action -> nodeIds.contains(action.getId()));
    }

    /**
     * 删除连线，并从两端节点的出线、进线中去掉。
     */
    public void deleteTransfersInFlowDesignMode(List<Integer> transferIds) {
        for (Integer transferId : transferIds) {
            Transfer transfer = findTransferById(transferId);
            if (transfer == null) {
                continue;
            }
            transfers.remove(transfer);
            Node from = findNodeById(transfer.getFromNodeId());
            if (from != null) {
                // transferId is an Integer, so this calls remove(Object) and drops that id value,
                // not the entry at that index.
                from.getTransferOutList().remove(transferId);
            }
            Node to = findNodeById(transfer.getToNodeId());
            if (to != null) {
                to.getTransferInList().remove(transferId);
            }
        }
    }
}
