/*
 * Pairs a session id with the AgentSample shown in the preview area. Both start out null and are
 * set separately, so either one can be missing.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体预览区的初始化数据：会话 id 与智能体。
 */
public class InitAgentPlaygroud {
    private String chatSessionId;
    private AgentSample agent;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public AgentSample getAgent() {
        return agent;
    }

    public void setAgent(AgentSample agent) {
        this.agent = agent;
    }
}
