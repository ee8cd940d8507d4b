package kd.ai.gai.core.flow.param.dimension;

/**
 * 参数的数据类型。
 */
public enum ParamType {
    STRING("String"),
    INTEGER("Integer"),
    FLOAT("Float"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    OBJECT("Object"),
    ARRAY("Array");

    private final String desc;

    ParamType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
