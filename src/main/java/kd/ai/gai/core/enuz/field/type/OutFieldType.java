/*
 * Output parameter type whose getType text matches the displayed type name, here String.
 */
package kd.ai.gai.core.enuz.field.type;

/**
 * 输出参数的类型（取值同参数类型的显示，如 "String"）。
 */
public enum OutFieldType {
    STRING("String");

    private final String type;

    OutFieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
