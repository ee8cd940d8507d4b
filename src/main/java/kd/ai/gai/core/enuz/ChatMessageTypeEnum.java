/*
 * Chat message kinds, each with the lowercase code stored for the message.
 */
package kd.ai.gai.core.enuz;

/**
 * 对话消息的类型（gai_chat_message.type）：用户的提问、助手的回答或过程消息（错误、参考文件）。
 */
public enum ChatMessageTypeEnum {
    USER("user"),
    ASSISTANT("assistant"),
    PROCESS("process");

    /**
     * The stored value, which is distinct from the constant name; for example, USER stores "user".
     */
    private final String code;

    ChatMessageTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
