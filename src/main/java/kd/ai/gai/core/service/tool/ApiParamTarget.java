/*
 * Names the two parameter trees of an API, each with the JSON key it is stored under.
 */
package kd.ai.gai.core.service.tool;

/**
 * 参数树写入的位置：请求参数（inputParams）或响应参数（outputParams）
 */
public enum ApiParamTarget {
    REQUEST("inputParams"),
    RESPONSE("outputParams");

    private final String key;

    ApiParamTarget(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
