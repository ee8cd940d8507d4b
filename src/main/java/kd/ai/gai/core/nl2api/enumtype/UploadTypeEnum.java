/*
 * A single upload mode, ALL, exposed through getKey as the string "all".
 */
package kd.ai.gai.core.nl2api.enumtype;

/**
 * 数据上传方式。
 */
public enum UploadTypeEnum {
    ALL("all");

    private final String key;

    UploadTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
