/*
 * Purpose values for files in chat. USER stores "user" as the purpose.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 对话中文件的用途：id 是文件元数据的 purpose。
 */
public enum PurposeEnum {
    USER("user");

    private final String id;

    PurposeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
