/*
 * Describes one node of a task-flow graph as it is stored: its identity, a numeric type string,
 * the ids of its incoming and outgoing transfers, its canvas geometry, and the id of an enclosing
 * block. The derived accessors are marked serialize=false, so fastjson leaves them out when
 * writing the node. All kind checks go through getNodeType's parsing of type. The transfer lists
 * are never null, because they start empty and both setters replace null with a new empty list.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * 任务流中的节点：id、名称、类型（ProcessNodeType 的值，数字字符串）、进出连线、画布上的位置和大小，
 * 以及所在的块节点（循环、批量）的 id，-1 表示不在块内。
 */
public class Node {
    private int id;
    private String name;
    private String desc;
    private String type;
    /**
     * Holds Integer transfer ids, not transfer objects.
     */
    private List<Integer> transferInList = new ArrayList<>();
    private List<Integer> transferOutList = new ArrayList<>();
    /**
     * Typed as Object, so its shape is whatever the writer put there; the misspelt name is also
     * the bean property name.
     */
    private Object postion;
    private Integer height;
    private Integer width;
    /**
     * -1 is the "not in a block" marker that isBlockInnerNode tests; any other value, 0 included,
     * counts as a block id.
     */
    private int blockNodeId = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 类型为空或不是数字时为 null。
     */
    @JSONField(serialize = false)
    public ProcessNodeType getNodeType() {
        // Trims before testing, so " 12 " parses to 12, while "", "A1" or "-3" return null; a
        // digit string beyond int range still passes the regex and makes parseInt throw
        // NumberFormatException.
        if (type == null || !type.trim().matches("\\d+")) {
            return null;
        }
        // This is ProcessNodeType's own int lookup, not Enum.valueOf(String); what it gives for an
        // unmapped number is decided there.
        return ProcessNodeType.valueOf(Integer.parseInt(type.trim()));
    }

    public List<Integer> getTransferInList() {
        return transferInList;
    }

    public void setTransferInList(List<Integer> transferInList) {
        // A null argument becomes a fresh list, so callers can add without checking; a non-null
        // list is kept as the same object, so later changes made through it show here.
        this.transferInList = transferInList == null ? new ArrayList<>() : transferInList;
    }

    public List<Integer> getTransferOutList() {
        return transferOutList;
    }

    public void setTransferOutList(List<Integer> transferOutList) {
        this.transferOutList = transferOutList == null ? new ArrayList<>() : transferOutList;
    }

    public Object getPostion() {
        return postion;
    }

    public void setPostion(Object postion) {
        this.postion = postion;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public int getBlockNodeId() {
        return blockNodeId;
    }

    public void setBlockNodeId(int blockNodeId) {
        this.blockNodeId = blockNodeId;
    }

    @JSONField(serialize = false)
    public boolean isBlockInnerNode() {
        return blockNodeId != -1;
    }

    @JSONField(serialize = false)
    public boolean isLoopBlockNode() {
        // A null node type compares unequal, so a node with a blank or non-numeric type is neither
        // a loop nor a parallel block.
        return getNodeType() == ProcessNodeType.Loop;
    }

    @JSONField(serialize = false)
    public boolean isParallelBlockNode() {
        return getNodeType() == ProcessNodeType.Parallel;
    }
}
