/*
 * Immutable pairing of a ParamDefinition with its position in the request. The definition is held
 * by reference and not copied.
 */
package kd.ai.gai.core.domain.dto.tool;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 工具接口的一个参数：参数定义，以及它在请求中的位置（paramWay：path、query、header、body）。
 */
public class ParamDefinitionWrapper {
    private final ParamDefinition delegate;
    private final String paramWay;

    public ParamDefinitionWrapper(ParamDefinition delegate, String paramWay) {
        this.delegate = delegate;
        this.paramWay = paramWay;
    }

    public ParamDefinition getDelegate() {
        return delegate;
    }

    public String getParamWay() {
        return paramWay;
    }
}
