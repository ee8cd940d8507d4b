/*
 * Builds the names used when a block node expands an array.
 */
package kd.ai.gai.core.flow.build;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.bos.dataentity.resource.ResManager;

/**
 * 块节点（循环、批量）展开数组时生成的变量的命名：数组 x 的元素是 "x[index]"，下标是 "index"。
 */
public class VariableBuilderFactory {
    public static String getArrayItemParamName(ArrayParamDefinition array) {
        // For an array named orders this gives "orders[index]". The literal text index is kept,
        // not a number.
        return array.getName() + "[index]";
    }

    public static String getArrayItemParamDisplayName(ArrayParamDefinition array) {
        // The display name is localized, with the array name filled into %s.
        return ResManager.loadKDString("%s的元素", "VariableBuilderFactory_0", "ai-gai-core", array.getName());
    }

    public static String getArrayItemIndexParamName() {
        return "index";
    }
}
