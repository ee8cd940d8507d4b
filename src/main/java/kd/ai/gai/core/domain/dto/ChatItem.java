/*
 * Immutable entry: the constructor sets all three fields once, and there are no setters.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 对话历史的一条：角色（0 用户，1 助手）、内容与思考过程。
 */
public class ChatItem {
    private int role;
    private String content;
    private String thinkContent;

    public ChatItem(int role, String content, String thinkContent) {
        this.role = role;
        this.content = content;
        this.thinkContent = thinkContent;
    }

    public int getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }

    public String getThinkContent() {
        return thinkContent;
    }
}
