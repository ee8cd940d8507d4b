/*
 * Pairs each model-service source with the short code string that getCode returns.
 */
package kd.ai.gai.core.enuz;

/**
 * 使用模型服务的来源类型。
 */
public enum SourceCodeEnum {
    OLDREPOSTRUCTURED("repo"),
    PROMPT("prompt");

    private final String code;

    SourceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
