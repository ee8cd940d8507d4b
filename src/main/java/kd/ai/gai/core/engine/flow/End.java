package kd.ai.gai.core.engine.flow;

/**
 * 结束节点：它的输出参数就是任务流的输出。
 */
public class End extends Action {
}
