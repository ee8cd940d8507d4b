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

        public String getValue() {
            return value;
        }
    }
}
