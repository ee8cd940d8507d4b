/*
 * Asks for the answer output of one task (one round) to stop; flowId is 0 when the task was a
 * direct model call rather than a flow.
 */
package kd.ai.gai.core.engine.message;

/**
 * 停止输出回答的消息：要停止的任务（一轮）与任务流 id（直接调用大模型时为 0）。
 */
public class StopStreamMessage {
    private String taskId;
    private long flowId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }
}
