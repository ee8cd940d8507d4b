/*
 * Serializable bean of three int ids (id, sourceNodeId, blockNodeId) and two Integer lists
 * (transferInList, transferOutList), used as the copy entries of OperationRecord; it has only
 * getters and setters and checks nothing.
 */
package kd.ai.gai.plugin.flow.model;

import java.io.Serializable;
import java.util.List;

public class CopyNode implements Serializable {

    private int id;
    /**
     * Primitive ints, so an id that was never set reads as 0 rather than null.
     */
    private int sourceNodeId;
    private int blockNodeId;
    /**
     * Lists are stored and returned by reference and stay null until set.
     */
    private List<Integer> transferInList;
    private List<Integer> transferOutList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(int sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public List<Integer> getTransferInList() {
        return transferInList;
    }

    public void setTransferInList(List<Integer> transferInList) {
        this.transferInList = transferInList;
    }

    public List<Integer> getTransferOutList() {
        return transferOutList;
    }

    public void setTransferOutList(List<Integer> transferOutList) {
        this.transferOutList = transferOutList;
    }

    public int getBlockNodeId() {
        return blockNodeId;
    }

    public void setBlockNodeId(int blockNodeId) {
        this.blockNodeId = blockNodeId;
    }
}
