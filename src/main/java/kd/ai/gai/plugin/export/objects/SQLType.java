/*
 * SQLType ties each database kind to a fixed integer code, and from finds the constant by linear
 * search over values.
 */
package kd.ai.gai.plugin.export.objects;

/**
 * SQL类型枚举项
 */
public enum SQLType {

    NONE(0),

    POSTGRESQL(5),

    MYSQL(6),

    ORACLE(8),

    SQLSERVER(3);

    private int value;

    SQLType(int value) {
        this.value = value;
    }

    public static SQLType from(int type) {
        for (SQLType sqlType : values()) {
            if (sqlType.getValue() == type) {
                return sqlType;
            }
        }
        // Codes with no constant, such as 4, throw rather than returning NONE.
        throw new IllegalArgumentException("Invalid SQLType value: " + type);
    }

    public int getValue() {
        return this.value;
    }
}
