// Host platform stand-in: the schedule service's jobs, kept as rows of the host entity sch_job
// (id, number, name, task class, parameters as JSON).
package kd.bos.servicehelper.schedule;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;

public class ScheduleServiceHelper {
    public static void createJob(JobInfo job) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sch_job");
        row.set("id", job.getId());
        row.set("number", job.getNumber());
        row.set("name", job.getName());
        row.set("taskclassname", job.getTaskClassname());
        row.set("params", JSON.toJSONString(job.getParams()));
        row.set("enable", job.isEnable());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Deletes a job; false when there is none with the id. */
    public static boolean deleteJob(String jobId) {
        return DeleteServiceHelper.delete(Store.type("sch_job"), new Object[]{jobId}) > 0;
    }
}
