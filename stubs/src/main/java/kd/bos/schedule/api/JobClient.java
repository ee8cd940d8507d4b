// Host platform stand-in: hands a job to the schedule service; it runs its task in the background
// (here: after the runner command that dispatched it).
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import standin.Jobs;
import standin.Registry;

public class JobClient {
    public static String dispatch(JobInfo job) {
        RequestContext ctx = RequestContext.get();
        Jobs.add(() -> ((AbstractTask) Registry.create(job.getTaskClassname())).execute(ctx, job.getParams()));
        return job.getId();
    }
}
