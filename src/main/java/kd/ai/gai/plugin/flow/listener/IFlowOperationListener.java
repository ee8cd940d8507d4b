package kd.ai.gai.plugin.flow.listener;

/**
 * 任务流操作（新建节点、保存、套用模板）的侦听器。
 */
public interface IFlowOperationListener {
}
