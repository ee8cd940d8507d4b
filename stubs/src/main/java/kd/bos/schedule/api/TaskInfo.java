// Host platform stand-in: what a finished background task left: the data it reported (JSON), the
// trace id of its run and why it failed.
package kd.bos.schedule.api;

public class TaskInfo {
    private String data;
    private String traceId;
    private String failureReason;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
