/*
 * Seven field types whose getId returns the constant name, such as "DECIMAL".
 */
package kd.ai.gai.core.nl2api.enumtype;

/**
 * 字段类型，标识即枚举名。
 */
public enum FieldTypeEnum {
    STRING,
    INT,
    LONG,
    DECIMAL,
    DATE,
    DATETIME,
    BOOLEAN;

    public String getId() {
        return name();
    }
}
