/*
 * Holds the settings that decide whether an LLM-style node brings in the user's chat history,
 * where that history comes from, how many entries to bring and which session variable to use. The
 * four-argument constructor takes the source as a code string and resolves it once through
 * LLMContextSource.getByCode. The setter takes the enum value directly.
 */
package kd.ai.gai.core.engine.flow;

import java.math.BigDecimal;

import kd.ai.gai.core.enuz.process.LLMContextSource;

/**
 * 大模型类节点带入用户对话历史的配置：是否带入、历史的来源、会话变量名。
 */
public class LLMUserChatHistoryConfig {
    private boolean openUserChatHistory;
    private LLMContextSource contextSource;
    private String sessionVariableName;
    /**
     * Stored exactly as given, with no range check, so null or zero pass through to whoever reads
     * the count.
     */
    private BigDecimal userChatHistoryCount;

    /**
     * Leaves history off and every other field null until the setters are called; contextSource
     * stays null here because no code is resolved.
     */
    public LLMUserChatHistoryConfig() {
    }

    /**
     * contextSource 是 LLMContextSource 的编码。
     */
    public LLMUserChatHistoryConfig(boolean openUserChatHistory, String contextSource, BigDecimal userChatHistoryCount,
                                    String sessionVariableName) {
        this.openUserChatHistory = openUserChatHistory;
        // Only this constructor converts from a code; whatever getByCode returns for an unknown or
        // null code is what getContextSource later returns.
        this.contextSource = LLMContextSource.getByCode(contextSource);
        this.userChatHistoryCount = userChatHistoryCount;
        this.sessionVariableName = sessionVariableName;
    }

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

    public BigDecimal getUserChatHistoryCount() {
        return userChatHistoryCount;
    }

    public void setUserChatHistoryCount(BigDecimal userChatHistoryCount) {
        this.userChatHistoryCount = userChatHistoryCount;
    }
}
