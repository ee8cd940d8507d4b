/*
 * Data types of parameters, each with its display text. The static helpers translate between
 * display text and constants. convertStringToParamType falls back to STRING instead of failing,
 * getArrayParamTypeDescList lists every array display form, and getItemParmType extracts the
 * element type of an array.
 */
package kd.ai.gai.core.flow.param.dimension;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数的数据类型。界面上显示的是 desc，数组显示为 "Array<元素类型>"（如 "Array<String>"）。
 */
public enum ParamType {
    STRING("String"),
    INTEGER("Integer"),
    FLOAT("Float"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    OBJECT("Object"),
    ARRAY("Array");

    private static final String ARRAY_PREFIX = "Array<";

    private final String desc;

    ParamType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isArray() {
        return this == ARRAY;
    }

    /**
     * 文本、数字、布尔和日期。
     */
    public boolean isBasic() {
        // DATE counts as basic; only OBJECT and ARRAY are excluded.
        return this != OBJECT && this != ARRAY;
    }

    /**
     * 显示的类型（desc 或 "Array<X>"，也接受枚举名）转为类型；空或不认识的是 STRING。
     */
    public static ParamType convertStringToParamType(String typeStr) {
        if (typeStr == null || typeStr.trim().isEmpty()) {
            return STRING;
        }
        String s = typeStr.trim();
        // Any Array<...> maps to ARRAY without reading its element; getItemParmType reads the
        // element.
        if (s.startsWith(ARRAY_PREFIX)) {
            return ARRAY;
        }
        for (ParamType type : values()) {
            // Either form matches, ignoring case: "integer" and "INTEGER" both give INTEGER, while
            // "Number" falls through to STRING.
            if (type.desc.equalsIgnoreCase(s) || type.name().equalsIgnoreCase(s)) {
                return type;
            }
        }
        return STRING;
    }

    /**
     * 各种数组类型的显示，如 "Array<String>"、"Array<Object>"。
     */
    public static List<String> getArrayParamTypeDescList() {
        List<String> list = new ArrayList<>();
        for (ParamType type : values()) {
            if (type != ARRAY) {
                // Follows declaration order: Array<String>, Array<Integer>, Array<Float>,
                // Array<Boolean>, Array<Date>, Array<Object>.
                list.add(ARRAY_PREFIX + type.desc + ">");
            }
        }
        return list;
    }

    /**
     * "Array<X>" 的元素类型 X；不是数组的显示时为 null。
     */
    public static ParamType getItemParmType(String arrayTypeDesc) {
        if (arrayTypeDesc == null || !arrayTypeDesc.startsWith(ARRAY_PREFIX) || !arrayTypeDesc.endsWith(">")) {
            return null;
        }
        // The input is not trimmed before the prefix check. The inner text goes through
        // convertStringToParamType, so Array<Integer> gives INTEGER, Array<Array<String>> gives
        // ARRAY, and Array<Foo> gives STRING.
        return convertStringToParamType(arrayTypeDesc.substring(ARRAY_PREFIX.length(), arrayTypeDesc.length() - 1));
    }
}
