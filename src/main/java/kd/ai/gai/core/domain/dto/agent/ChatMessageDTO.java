/*
 * Read-only message view. Every value is set once by the constructor, and there are no setters.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.Date;

/**
 * 对话历史中的一条消息，交给前端。
 */
public class ChatMessageDTO {
    /**
     * A Long rather than a long, so the id can be null, unlike the primitive ids in other DTOs
     * here.
     */
    private Long id;
    private String type;
    private String content;
    private String traceId;
    /**
     * The Date reference is kept as given, so changing that Date object later changes what this
     * DTO reports.
     */
    private Date createTime;

    public ChatMessageDTO(Long id, String type, String content, String traceId, Date createTime) {
        this.id = id;
        this.type = type;
        this.content = content;
        this.traceId = traceId;
        this.createTime = createTime;
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getTraceId() {
        return traceId;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
