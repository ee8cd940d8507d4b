package kd.ai.gai.plugin.flow.refrence;

/**
 * 服务组件节点：可批量执行，批量时下游引用的是输出的数组。
 */
public class ToolNodeReference extends AbstractBatchNodeRefrence {
}
