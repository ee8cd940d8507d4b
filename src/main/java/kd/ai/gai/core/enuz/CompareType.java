/*
 * Filter comparison operators, each pairing the operator id the filter grid sends with the symbol
 * shown to users.
 */
package kd.ai.gai.core.enuz;

/**
 * 过滤条件的比较方式：过滤表格给出的比较符与其展示符号。
 */
public enum CompareType {
    EQUAL("=", "="),
    NOT_EQUAL("!=", "≠"),
    GREATER(">", ">"),
    GREATER_EQUAL(">=", "≥"),
    LESS("<", "<"),
    LESS_EQUAL("<=", "≤"),
    LIKE("like", "包含"),
    IN("in", "属于"),
    NOT_IN("not in", "不属于");

    private final String id;
    private final String symbol;

    CompareType(String id, String symbol) {
        this.id = id;
        this.symbol = symbol;
    }

    /**
     * 比较方式的展示符号；未知的比较方式原样展示
     */
    public static String getSymbolById(String id) {
        // A linear, case-insensitive match on the id. For example, "NOT IN" gives the "not in"
        // symbol, and an unknown id such as "between" is returned unchanged.
        for (CompareType type : values()) {
            if (type.id.equalsIgnoreCase(id)) {
                return type.symbol;
            }
        }
        return id;
    }
}
