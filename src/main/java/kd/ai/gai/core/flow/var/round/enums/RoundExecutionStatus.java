/*
 * RoundContext starts in INITIALIZING, and stop or finish moves it to another value.
 */
package kd.ai.gai.core.flow.var.round.enums;

/**
 * 一轮执行的状态：执行中（含等待用户回答），完成，出错，被停止，过期。
 */
public enum RoundExecutionStatus {
    INITIALIZING, COMPLETED, ERROR, STOP, EXPIRED
}
