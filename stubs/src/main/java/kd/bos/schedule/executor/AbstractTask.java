// Host platform stand-in: the base of a scheduled task; the scheduler (runner "plan NUMBER",
// "task CLASS", a job form) calls execute with the request context and the plan's parameters; a
// task may report its result data.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private Map<String, Object> taskData;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    /** The task reports its result; the job form hands it on as its TaskInfo's data. */
    protected void setTaskData(Map<String, Object> taskData) {
        this.taskData = taskData;
    }

    public Map<String, Object> getTaskData() {
        return taskData;
    }
}
