/*
 * Identifies a paused flow run that is waiting for a reply: the chat session, the assistant round,
 * the flow and the node where it stopped, plus the reply text. Subclasses such as
 * AskUserCallbackMessage add node-specific answer data.
 */
package kd.ai.gai.core.engine.message;

/**
 * 暂停中的任务流等待的回复：会话，轮次，任务流和暂停的节点；回复后任务流从该节点之后继续。
 */
public class ForwardMessage {
    private String chatSessionId;
    private String assistantRoundId;
    /**
     * Both ids are primitives, so unset values read as 0 rather than null.
     */
    private long flowId;
    private int nodeId;
    /**
     * The user's reply that the paused node receives when the flow resumes.
     */
    private String userInput;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getAssistantRoundId() {
        return assistantRoundId;
    }

    public void setAssistantRoundId(String assistantRoundId) {
        this.assistantRoundId = assistantRoundId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
