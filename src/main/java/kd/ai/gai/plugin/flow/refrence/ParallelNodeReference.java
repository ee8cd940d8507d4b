package kd.ai.gai.plugin.flow.refrence;

/**
 * 批量执行节点：可批量执行，批量时下游引用的是输出的数组。
 */
public class ParallelNodeReference extends AbstractBatchNodeRefrence {
}
