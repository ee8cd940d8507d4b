/*
 * Two-valued flag naming which parameter scheme a flow uses.
 */
package kd.ai.gai.core.flow.param.execution;

/**
 * 任务流的参数模式：PROPERTY 是旧版（节点属性中的变量列表），VARIABLE 是新版（参数定义与引用）。
 */
public enum ParamMode {
    PROPERTY,
    VARIABLE
}
