/*
 * Model styles with their stored lowercase values; parse maps text back to a style.
 */
package kd.ai.gai.core.enuz;

/**
 * 模型风格：均衡（各模型参数取默认值），自定义（参数取 customstyle 中的值）。
 */
public enum LlmStyle {
    BALANCE("balance"),
    CUSTOM("custom");

    private final String value;

    LlmStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 按值或名称取风格（不分大小写），未知时为 null。 */
    public static LlmStyle parse(String value) {
        for (LlmStyle style : values()) {
            // Matches the stored value or the constant name, ignoring case. For example, "Balance"
            // and "BALANCE" both give BALANCE, while null or "fast" give null.
            if (style.value.equalsIgnoreCase(value) || style.name().equalsIgnoreCase(value)) {
                return style;
            }
        }
        return null;
    }
}
