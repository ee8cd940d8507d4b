/*
 * Creates, updates and deletes platform schedule plans for graph jobs, keyed by plan number.
 * createPlan works as an upsert: it looks the plan up by number and creates it only when absent.
 * It then overwrites every other field and saves, so two calls with the same number leave one
 * plan.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 调度计划：图谱化定时任务在平台调度中的计划（sch_schedule），以编码为键。
 */
public class ScheduleUtils {

    private static final String ENTITY_SCHEDULE = "sch_schedule";
    private static final String KEY_NUMBER = "number";
    /**
     * Every plan built here runs this one task class; the per-plan params tell the runs apart.
     */
    private static final String TASK_CLASS = "kd.ai.gai.plugin.ergraph.job.ERGraphJobExecutionTask";

    /**
     * 创建或更新调度计划；参数里带上当前数据中心，任务只在该数据中心执行。
     */
    public static void createPlan(String number, String name, String effectiveTime, String invalidTime, String cron,
                                  Map<String, Object> params) {
        // The copy leaves the caller's map unchanged when accountId is added; params must not be
        // null.
        Map<String, Object> planParams = new HashMap<>(params);
        planParams.put("accountId", RequestContext.get().getAccountId());
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(ENTITY_SCHEDULE, new QFilter(KEY_NUMBER, "=", number).toArray());
        if (plan == null) {
            plan = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCHEDULE);
            plan.set(KEY_NUMBER, number);
        }
        plan.set("name", name);
        // Start and end times are stored as the given text, without parsing.
        plan.set("starttime", effectiveTime);
        plan.set("endtime", invalidTime);
        plan.set("cronexpression", cron);
        plan.set("taskclassname", TASK_CLASS);
        plan.set("params", JSON.toJSONString(planParams));
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    /**
     * 删除编码对应的调度计划
     */
    public static void deletePlan(String number) {
        // Removes every plan with this number; nothing happens when none exists.
        DeleteServiceHelper.delete(ENTITY_SCHEDULE, new QFilter(KEY_NUMBER, "=", number).toArray());
    }
}
