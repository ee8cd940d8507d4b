/*
 * Mutable message record. getMessageId and getRunId are aliases that return the same id and
 * traceId fields, so the two pairs of names always agree.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 一条对话消息（gai_chat_message）：所属会话与 trace、类型、内容、助手和用户。
 */
public class Message {
    /**
     * A boxed Long, so the id can be null, and getMessageId then returns null too.
     */
    private Long id;
    private String chatSessionId;
    private String traceId;
    private String content;
    /**
     * assistantId and userId are Long wrappers that are null when unset; unboxing either to a long
     * without a check throws NullPointerException.
     */
    private Long assistantId;
    private Long userId;

    /** 消息 id（同 getId）。 */
    public Long getMessageId() {
        return id;
    }

    /** 产生这条消息的运行（对话的跟踪 id，同 getTraceId）。 */
    public String getRunId() {
        return traceId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
