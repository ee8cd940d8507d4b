/*
 * Serializable bean describing one edit to a flow's graph: Node and Transfer objects added, ids of
 * nodes and transfers removed, a selected target, a config area status string, copy entries, and
 * full Node and Transfer detail for removals. Every list is held by reference and starts null, so
 * readers must handle null as well as empty lists.
 */
package kd.ai.gai.plugin.flow.model;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;

public class OperationRecord implements Serializable {

    /**
     * A fixed version id keeps serialized records readable while the field layout stays
     * compatible; it needs changing when fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private List<Node> newNodes;
    /**
     * Deletions are held as Integer ids, while additions carry full Node and Transfer objects.
     */
    private List<Integer> delNodes;
    private List<Transfer> newTransfers;
    private List<Integer> delTransfers;
    /**
     * Boxed Integer, so the absence of a selection can be null, unlike the primitive id.
     */
    private Integer selectTarget;
    private String configAreaStatus;
    private List<CopyNode> copyNodes; // 复制信息

    private List<Node> delNodesDetail; // 要删除的节点详情，包括连接在底下的节点
    private List<Transfer> delTransfersDetail; // 要删除的连线详情，包括连接在底下的连线

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Node> getNewNodes() {
        return newNodes;
    }

    public void setNewNodes(List<Node> newNodes) {
        this.newNodes = newNodes;
    }

    public List<Integer> getDelNodes() {
        return delNodes;
    }

    public void setDelNodes(List<Integer> delNodes) {
        this.delNodes = delNodes;
    }

    public List<Transfer> getNewTransfers() {
        return newTransfers;
    }

    public void setNewTransfers(List<Transfer> newTransfers) {
        this.newTransfers = newTransfers;
    }

    public List<Integer> getDelTransfers() {
        return delTransfers;
    }

    public void setDelTransfers(List<Integer> delTransfers) {
        this.delTransfers = delTransfers;
    }

    public Integer getSelectTarget() {
        return selectTarget;
    }

    public void setSelectTarget(Integer selectTarget) {
        this.selectTarget = selectTarget;
    }

    public String getConfigAreaStatus() {
        return configAreaStatus;
    }

    public void setConfigAreaStatus(String configAreaStatus) {
        this.configAreaStatus = configAreaStatus;
    }

    public List<CopyNode> getCopyNodes() {
        return copyNodes;
    }

    public void setCopyNodes(List<CopyNode> copyNodes) {
        this.copyNodes = copyNodes;
    }

    public List<Node> getDelNodesDetail() {
        return delNodesDetail;
    }

    public void setDelNodesDetail(List<Node> delNodesDetail) {
        this.delNodesDetail = delNodesDetail;
    }

    public List<Transfer> getDelTransfersDetail() {
        return delTransfersDetail;
    }

    public void setDelTransfersDetail(List<Transfer> delTransfersDetail) {
        this.delTransfersDetail = delTransfersDetail;
    }
}
