// Host platform stand-in: the job form: it shows a background task while it runs (here: after the
// runner command) and, when the task ends, closes and hands its parent's close callback
// {"taskinfo": the TaskInfo as JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import standin.Jobs;
import standin.Registry;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView parent) {
        FormView view = (FormView) parent;
        view.say("后台任务: " + info.getCaption());
        RequestContext ctx = RequestContext.get();
        Jobs.add(() -> {
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.setTraceId(ctx.getTraceId());
            AbstractTask task = (AbstractTask) Registry.create(info.getJobInfo().getTaskClassname());
            try {
                task.execute(ctx, info.getJobInfo().getParams());
            } catch (RuntimeException e) {
                taskInfo.setFailureReason(String.valueOf(e));
            }
            taskInfo.setData(JSON.toJSONString(task.getTaskData() == null ? new HashMap<>() : task.getTaskData()));
            Map<String, String> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            ClosedCallBackEvent e = new ClosedCallBackEvent(view, info.getCloseCallBack().getActionId(), returnData);
            view.plugin(info.getCloseCallBack().getClassName()).closedCallBack(e);
        });
    }
}
