/*
 * Array parameter definition with one element definition that describes every item. The type is
 * fixed to ARRAY by both constructors.
 */
package kd.ai.gai.core.flow.param.define;

import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * 数组参数：元素的定义在 itemDefinition。
 */
public class ArrayParamDefinition extends ParamDefinition {
    private ParamDefinition itemDefinition;

    public ArrayParamDefinition() {
        setType(ParamType.ARRAY);
    }

    public ArrayParamDefinition(String name, ParamDefinition itemDefinition) {
        super(name, ParamType.ARRAY);
        this.itemDefinition = itemDefinition;
    }

    public ParamDefinition getItemDefinition() {
        return itemDefinition;
    }

    public void setItemDefinition(ParamDefinition itemDefinition) {
        this.itemDefinition = itemDefinition;
    }

    /**
     * 去掉元素的结构：元素是对象时清空其属性，是数组时再往下清。
     */
    public void clearItemDefinition() {
        // Only the element's inner structure is removed. The element definition itself, its name
        // and its type remain. A basic or null element is left unchanged, and nested arrays
        // recurse until an object or a non-array is reached.
        if (itemDefinition instanceof ObjectParamDefinition) {
            ((ObjectParamDefinition) itemDefinition).clearProperties();
        } else if (itemDefinition instanceof ArrayParamDefinition) {
            ((ArrayParamDefinition) itemDefinition).clearItemDefinition();
        }
    }
}
