/*
 * Record of one model call, kept in RoundNodeData.llmNodeData. costToken is text here, while
 * RoundMeta keeps the round total as a long.
 */
package kd.ai.gai.core.flow.var.round.model;

/**
 * 大模型节点一次调用的记录：发给模型的消息，模型的回答，消耗的 token 数。
 */
public class RoundNodeLLMData {
    private String llmData;
    private String outputMessage;
    private String costToken;

    public String getLlmData() {
        return llmData;
    }

    public void setLlmData(String llmData) {
        this.llmData = llmData;
    }

    public String getOutputMessage() {
        return outputMessage;
    }

    public void setOutputMessage(String outputMessage) {
        this.outputMessage = outputMessage;
    }

    public String getCostToken() {
        return costToken;
    }

    public void setCostToken(String costToken) {
        this.costToken = costToken;
    }
}
