package kd.ai.gai.core.engine.flow;

import kd.ai.gai.core.enuz.process.LLMContextSource;

/**
 * 大模型类节点带入用户对话历史的配置：是否带入、历史的来源、会话变量名。
 */
public class LLMUserChatHistoryConfig {
    private boolean openUserChatHistory;
    private LLMContextSource contextSource;
    private String sessionVariableName;

    public boolean getOpenUserChatHistory() {
        return openUserChatHistory;
    }

    public void setOpenUserChatHistory(boolean openUserChatHistory) {
        this.openUserChatHistory = openUserChatHistory;
    }

    public LLMContextSource getContextSource() {
        return contextSource;
    }

    public void setContextSource(LLMContextSource contextSource) {
        this.contextSource = contextSource;
    }

    public String getSessionVariableName() {
        return sessionVariableName;
    }

    public void setSessionVariableName(String sessionVariableName) {
        this.sessionVariableName = sessionVariableName;
    }
}
