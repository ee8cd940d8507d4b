package kd.ai.gai.core.enuz;

/**
 * 对话消息的类型（gai_chat_message.type）：用户的提问或助手的回答。
 */
public enum ChatMessageTypeEnum {
    USER("user"),
    ASSISTANT("assistant");

    private final String code;

    ChatMessageTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
