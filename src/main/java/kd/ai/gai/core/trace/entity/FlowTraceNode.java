/*
 * Extends a log-tree node with task-flow placement. It records the flow and the runtime the step
 * ran in, where parallel branches nest runtime ids with dots, plus its own log id and its
 * parent's. All four values are set together through setFlowInfo.
 */
package kd.ai.gai.core.trace.entity;

/**
 * 任务流中的 step 节点：所属任务流、运行时（并行分支各有其运行时，标识以 "." 分层）、日志标识和父日志标识。
 */
public class FlowTraceNode extends TraceNode {
    private String flowId;
    private String runtimeId;
    private String logId;
    private String parentLogId;

    public FlowTraceNode(String nodeId, String nodeName, String parentId, String nodeType) {
        super(nodeId, nodeName, parentId, nodeType);
    }

    /**
     * Until this is called all four values are null, and getCurrentRuntimeId returns null.
     */
    public void setFlowInfo(String flowId, String runtimeId, String logId, String parentLogId) {
        this.flowId = flowId;
        this.runtimeId = runtimeId;
        this.logId = logId;
        this.parentLogId = parentLogId;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getRuntimeId() {
        return runtimeId;
    }

    public String getLogId() {
        return logId;
    }

    public String getParentLogId() {
        return parentLogId;
    }

    /** 运行时标识的最后一段：本节点所在的分支。 */
    public String getCurrentRuntimeId() {
        // Takes the text after the last dot. For example, "1.2.3" gives "3", and an id without a
        // dot is returned whole because lastIndexOf gives -1.
        return runtimeId == null ? null : runtimeId.substring(runtimeId.lastIndexOf('.') + 1);
    }
}
