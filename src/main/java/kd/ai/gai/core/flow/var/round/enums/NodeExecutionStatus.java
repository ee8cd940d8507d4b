/*
 * The four states of one node execution: started, completed, failed and stopped.
 */
package kd.ai.gai.core.flow.var.round.enums;

/**
 * 节点一次执行的状态。
 */
public enum NodeExecutionStatus {
    INIT, COMPLETED, ERROR, STOP
}
