/*
 * Leaf parameter definition without children. The type is whatever the caller passes; the
 * no-argument constructor leaves it null.
 */
package kd.ai.gai.core.flow.param.define;

import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * 简单类型（文本、数字、布尔、日期）的参数定义。
 */
public class BasicParamDefinition extends ParamDefinition {
    public BasicParamDefinition() {
    }

    public BasicParamDefinition(String name, ParamType type) {
        super(name, type);
    }
}
