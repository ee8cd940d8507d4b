// Host platform stand-in: the job form: it shows a background task while it runs (here: after the
// runner command) and, when the task ends, closes and hands its parent's close callback
// {"taskinfo": the TaskInfo as JSON}. A job form that may go to the background goes there when the
// user has chosen so (runner "job background"): it closes at once (its close callback gets no data),
// and the ended job waits in the task centre, where a click (runner "job N") runs its click class.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import standin.Screen;

public class JobForm {
    private static final List<Object[]> ENDED = new ArrayList<>();
    private static boolean background;

    public static void dispatch(JobFormInfo info, IFormView parent) {
        FormView view = (FormView) parent;
        view.say("后台任务: " + info.getCaption());
        RequestContext ctx = RequestContext.get();
        boolean toBackground = background && info.isCanBackground();
        if (toBackground) {
            Jobs.add(() -> {
                view.say("后台任务转入后台: " + info.getCaption());
                closed(view, info, null);
            });
        }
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
            if (toBackground) {
                ENDED.add(new Object[]{info, taskInfo});
                Screen.say("  后台任务完成 [" + ENDED.size() + "]: " + info.getCaption());
                return;
            }
            Map<String, String> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            closed(view, info, returnData);
        });
    }

    private static void closed(FormView view, JobFormInfo info, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, info.getCloseCallBack().getActionId(), returnData);
        view.plugin(info.getCloseCallBack().getClassName()).closedCallBack(e);
    }

    /** Whether the user sends the job forms shown from now on to the background. */
    public static void background(boolean on) {
        background = on;
    }

    /** The user clicks the ended background job number n (from 1) in the task centre, on the page view. */
    public static void click(int n, IFormView view) {
        if (n < 1 || n > ENDED.size()) {
            throw new IllegalArgumentException("没有结束的后台任务 " + n);
        }
        JobFormInfo info = (JobFormInfo) ENDED.get(n - 1)[0];
        if (info.getClickClassName() == null) {
            Screen.say("  后台任务 " + info.getCaption() + " 没有点击处理");
            return;
        }
        AbstractTaskClick click = (AbstractTaskClick) Registry.create(info.getClickClassName());
        click.setView(view);
        click.click(new TaskClickEvent(info, (TaskInfo) ENDED.get(n - 1)[1]));
    }

    public static void reset() {
        ENDED.clear();
        background = false;
    }
}
