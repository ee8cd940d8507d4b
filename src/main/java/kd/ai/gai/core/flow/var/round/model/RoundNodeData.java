/*
 * One ended execution of a node as passed to RoundContext.nodeEnd. nodeEnd files it under
 * completed when errorMessage is null and under error otherwise, and appends it to the node's list
 * in nodeDatas. nodeEnd also copies executionId into the node's RoundNodeMeta as a string.
 */
package kd.ai.gai.core.flow.var.round.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 节点一次执行的数据：父节点 id，输入、输出参数，错误信息，耗时（毫秒），执行 id；
 * 大模型节点还有模型调用的记录，循环、批量节点的第一条还带整个节点的汇总（virtualNodeData）。
 */
public class RoundNodeData {
    private String parentNodeId;
    /**
     * Both parameter maps start empty and keep insertion order. Their values go into the round's
     * JSON as fastjson writes them.
     */
    private Map<String, Object> inputParamsMap = new LinkedHashMap<>();
    private Map<String, Object> outputParamsMap = new LinkedHashMap<>();
    /**
     * Null means success to nodeEnd; an empty string still counts as an error.
     */
    private String errorMessage;
    private long executionTime;
    private long executionId;
    private RoundNodeLLMData llmNodeData;
    /**
     * The same type nested once more, and written in full inside the round's JSON.
     */
    private RoundNodeData virtualNodeData;

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public Map<String, Object> getInputParamsMap() {
        return inputParamsMap;
    }

    public void setInputParamsMap(Map<String, Object> inputParamsMap) {
        this.inputParamsMap = inputParamsMap;
    }

    public Map<String, Object> getOutputParamsMap() {
        return outputParamsMap;
    }

    public void setOutputParamsMap(Map<String, Object> outputParamsMap) {
        this.outputParamsMap = outputParamsMap;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    public long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(long executionId) {
        this.executionId = executionId;
    }

    public RoundNodeLLMData getLlmNodeData() {
        return llmNodeData;
    }

    public void setLlmNodeData(RoundNodeLLMData llmNodeData) {
        this.llmNodeData = llmNodeData;
    }

    public RoundNodeData getVirtualNodeData() {
        return virtualNodeData;
    }

    public void setVirtualNodeData(RoundNodeData virtualNodeData) {
        this.virtualNodeData = virtualNodeData;
    }
}
