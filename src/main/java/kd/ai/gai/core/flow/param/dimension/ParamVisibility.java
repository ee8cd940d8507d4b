/*
 * Two-valued visibility flag stored on each parameter definition.
 */
package kd.ai.gai.core.flow.param.dimension;

/**
 * 参数的可见性：公开的参数可被下游节点引用，私有的只在节点内使用。
 */
public enum ParamVisibility {
    PUBLIC,
    PRIVATE
}
