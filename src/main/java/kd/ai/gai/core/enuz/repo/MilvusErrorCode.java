/*
 * Pairs Milvus status numbers with a Chinese description and maps a number back to its constant.
 */
package kd.ai.gai.core.enuz.repo;

/**
 * 向量库（Milvus）返回的状态码及其说明。
 */
public enum MilvusErrorCode {
    SUCCESS(0, "成功"),
    UNEXPECTED_ERROR(1, "未知错误"),
    CONNECT_FAILED(2, "连接失败"),
    CLIENT_NOT_CONNECTED(-1, "客户端未连接"),
    UNKNOWN(-2, "未知状态");

    private final int value;
    private final String translation;

    MilvusErrorCode(int value, String translation) {
        this.value = value;
        this.translation = translation;
    }

    public int getValue() {
        return value;
    }

    public String getTranslation() {
        return translation;
    }

    /**
     * Linear search by number. Any unlisted value, such as 5, gives UNKNOWN, whose own value is
     * -2, so the incoming number is lost.
     */
    public static MilvusErrorCode forNumber(int value) {
        for (MilvusErrorCode c : values()) {
            if (c.value == value) {
                return c;
            }
        }
        return UNKNOWN;
    }
}
