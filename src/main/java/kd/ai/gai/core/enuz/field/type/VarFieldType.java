/*
 * Variable type whose getType text matches the displayed type name, here String.
 */
package kd.ai.gai.core.enuz.field.type;

/**
 * 属性模式下变量的类型：取值同参数类型的显示（如 "String"）。
 */
public enum VarFieldType {
    STRING("String");

    private final String type;

    VarFieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
