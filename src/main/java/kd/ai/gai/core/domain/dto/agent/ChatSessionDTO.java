/*
 * Read-only entry for a session list, built in a single constructor call with no setters
 * afterwards.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.Date;

/**
 * 历史会话列表中的一项：记录 id、会话 id、标题、创建时间。
 */
public class ChatSessionDTO {
    /**
     * Two identifiers sit side by side: id is the numeric record key, and chatSessionId is the
     * string session id that GaiInitConfig and Message also carry.
     */
    private long id;
    private String chatSessionId;
    private String name;
    private Date createTime;

    public ChatSessionDTO(long id, String chatSessionId, String name, Date createTime) {
        this.id = id;
        this.chatSessionId = chatSessionId;
        this.name = name;
        this.createTime = createTime;
    }

    public long getId() {
        return id;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getName() {
        return name;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
