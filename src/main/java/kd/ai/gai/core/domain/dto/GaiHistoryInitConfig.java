/*
 * Immutable holder: the constructor sets all four fields once, and only getters follow.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 对话历史控件的初始化配置：会话、trace、助手和提问的用户，以 JSON 交给前端。
 */
public class GaiHistoryInitConfig {
    private final String chatSessionId;
    private final String chatTraceId;
    /**
     * Boxed ids, so a missing assistant or user stays null rather than 0.
     */
    private final Long assistantId;
    private final Long userId;

    public GaiHistoryInitConfig(String chatSessionId, String chatTraceId, Long assistantId, Long userId) {
        this.chatSessionId = chatSessionId;
        this.chatTraceId = chatTraceId;
        this.assistantId = assistantId;
        this.userId = userId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public Long getUserId() {
        return userId;
    }
}
