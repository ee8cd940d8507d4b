// Host platform stand-in: the click on an ended background job: its job form's info and what its task left.
package kd.bos.schedule.form;

import kd.bos.schedule.api.TaskInfo;

public class TaskClickEvent {
    private final JobFormInfo jobFormInfo;
    private final TaskInfo taskInfo;

    public TaskClickEvent(JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        this.jobFormInfo = jobFormInfo;
        this.taskInfo = taskInfo;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
