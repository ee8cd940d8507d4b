/*
 * Names condition-group params by index. Index 2 gives "case_2".
 */
package kd.ai.gai.core.flow.condition;

/**
 * 条件分支节点的参数命名。
 */
public class ConditionUtils {
    /**
     * 第 index 个条件组（从 0 开始）的输入、输出参数名："case_0"、"case_1"……
     */
    public static String getConditionGroupParamName(int index) {
        return "case_" + index;
    }
}
