/*
 * Mutable holder for one feedback entry. messageId is a String while Message keeps its id as a
 * Long, so matching the two needs a conversion.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 用户对一条回答的反馈：记录 id、消息 id、反馈内容。
 */
public class Feedback {
    private long id;
    private String messageId;
    private String content;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
