/*
 * Carries the filter settings for listing the parameters a node may reference. The whole object is
 * serialized by toJSONString and rebuilt by parse, so the same instance serves as the caller's
 * request and as the picker's input. Blocks, chat history, user input and top-level-only selection
 * are switched by boolean flags. Node types, node ids and parameter types each narrow the result
 * through their own list.
 */
package kd.ai.gai.plugin.flow.model;

import java.util.List;
import java.util.Set;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 取节点可引用参数时的条件：节点与它所在的块（-1 为不在块内），是否含自身、块内节点、对话历史，
 * 只取的节点类型、节点 id（null 为不限）、参数类型，以及正在编辑、尚未保存的参数定义。
 */
public class RefrenceDataConfig {
    private int nodeId;
    private int blockNodeId = -1;
    private boolean includeSelfNode;
    private boolean needBlockInnerNode;
    private boolean onlyNeedBlockInnerNode;
    private boolean onlyNeedBlockNodeVar;
    private boolean addChatHistory;
    /**
     * Unlike the other flags this one starts true, so a caller must switch it off explicitly to
     * hide the user input.
     */
    private boolean addUserInput = true;
    private boolean onlySelectTopNode;
    private List<ProcessNodeType> onlyNodeTypeList;
    /**
     * A set, so each node id counts once however often it is added.
     */
    private Set<Integer> onlyNodeIdList;
    private List<String> onlyParamTypeList;
    private List<ParamDefinition> editingParamList;

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getBlockNodeId() {
        return blockNodeId;
    }

    public void setBlockNodeId(int blockNodeId) {
        this.blockNodeId = blockNodeId;
    }

    public boolean isIncludeSelfNode() {
        return includeSelfNode;
    }

    public void setIncludeSelfNode(boolean includeSelfNode) {
        this.includeSelfNode = includeSelfNode;
    }

    public boolean isNeedBlockInnerNode() {
        return needBlockInnerNode;
    }

    public void setNeedBlockInnerNode(boolean needBlockInnerNode) {
        this.needBlockInnerNode = needBlockInnerNode;
    }

    public boolean isOnlyNeedBlockInnerNode() {
        return onlyNeedBlockInnerNode;
    }

    public void setOnlyNeedBlockInnerNode(boolean onlyNeedBlockInnerNode) {
        this.onlyNeedBlockInnerNode = onlyNeedBlockInnerNode;
    }

    public boolean isOnlyNeedBlockNodeVar() {
        return onlyNeedBlockNodeVar;
    }

    public void setOnlyNeedBlockNodeVar(boolean onlyNeedBlockNodeVar) {
        this.onlyNeedBlockNodeVar = onlyNeedBlockNodeVar;
    }

    public boolean isAddChatHistory() {
        return addChatHistory;
    }

    public void setAddChatHistory(boolean addChatHistory) {
        this.addChatHistory = addChatHistory;
    }

    /**
     * 同 setAddChatHistory：是否含用户对话历史。
     */
    public void setAddUserChatHistory(boolean addUserChatHistory) {
        this.addChatHistory = addUserChatHistory;
    }

    /**
     * 是否含用户输入（开始节点的 system.user_input），默认含。
     */
    public boolean isAddUserInput() {
        return addUserInput;
    }

    public void setAddUserInput(boolean addUserInput) {
        this.addUserInput = addUserInput;
    }

    /**
     * 是否只能选参数本身，不能选对象、数组内部的属性。
     */
    public boolean isOnlySelectTopNode() {
        return onlySelectTopNode;
    }

    public void setOnlySelectTopNode(boolean onlySelectTopNode) {
        this.onlySelectTopNode = onlySelectTopNode;
    }

    public List<ProcessNodeType> getOnlyNodeTypeList() {
        return onlyNodeTypeList;
    }

    public void setOnlyNodeTypeList(List<ProcessNodeType> onlyNodeTypeList) {
        this.onlyNodeTypeList = onlyNodeTypeList;
    }

    public Set<Integer> getOnlyNodeIdList() {
        return onlyNodeIdList;
    }

    public void setOnlyNodeIdList(Set<Integer> onlyNodeIdList) {
        this.onlyNodeIdList = onlyNodeIdList;
    }

    public List<String> getOnlyParamTypeList() {
        return onlyParamTypeList;
    }

    public void setOnlyParamTypeList(List<String> onlyParamTypeList) {
        this.onlyParamTypeList = onlyParamTypeList;
    }

    public List<ParamDefinition> getEditingParamList() {
        return editingParamList;
    }

    /**
     * 作为表单参数传给参数选择界面的 JSON。
     */
    public String toJSONString() {
        // The JSON produced here is the input parse expects, so the two methods form a round trip
        // through JsonUtil.
        return JsonUtil.toJson(this);
    }

    public static RefrenceDataConfig parse(String json) {
        return JsonUtil.fromJson(json, RefrenceDataConfig.class);
    }
}
