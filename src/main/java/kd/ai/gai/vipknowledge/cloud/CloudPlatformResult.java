/*
 * Immutable result of a cloud platform call, holding a success flag, a message and data.
 */
package kd.ai.gai.vipknowledge.cloud;

/**
 * 云平台接口的结果：是否成功、说明与数据。
 */
public class CloudPlatformResult {
    private final boolean success;
    private final String message;
    /**
     * data is untyped. CloudPlatFormAuth puts a JSON string here on success, and null on failure;
     * on success the message is null.
     */
    private final Object data;

    public CloudPlatformResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
