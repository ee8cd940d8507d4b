/*
 * Groups two small enums used in condition configuration.
 */
package kd.ai.gai.core.flow.condition;

/**
 * 条件配置用到的枚举。
 */
public class Enum {
    /**
     * 设计器右侧参数配置区的状态。
     */
    public enum ConfigAreaStatus {
        OPEN("open"),
        CLOSE("close");

        private final String value;

        ConfigAreaStatus(String value) {
            this.value = value;
        }

        /**
         * Returns the lower-case state string, open or close.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * 条件分支中条件的比较符：大于、大于等于、小于、小于等于、等于、不等于、包含、不包含。
     */
    public enum Operator {
        /**
         * The constants carry only names. No symbol or text is attached to them.
         */
        GT, GTE, LT, LTE, EQ, NEQ, CONTAINS, NOT_CONTAINS
    }
}
