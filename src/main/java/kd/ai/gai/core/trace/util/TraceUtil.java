/*
 * Records agent and process runs into gai_log. step builds one entry as a field-to-value map, and
 * saveTrace turns a list of such maps into entryentity rows of a new trace record and saves it.
 * getAgentTraceIdByRunId finds a trace again by chat session and the value stored in
 * monitortraceid. A run's trace joins the sessionid of any earlier trace of the same chat session,
 * which lets SessionLogUtil group them later.
 */
package kd.ai.gai.core.trace.util;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.Context;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 轨迹工具。
 */
public class TraceUtil {
    /**
     * 会话中一次智能体运行记下的 trace id（gai_log 的 monitortraceid 是运行 id）；没有时为 0。
     */
    public static long getAgentTraceIdByRunId(String chatSessionId, long runId) {
        // monitortraceid is stored as text, so the run id is converted with String.valueOf before
        // comparing.
        DynamicObject log = QueryServiceHelper.queryOne("gai_log", "traceid", new QFilter[]{
                new QFilter("chatsessionid", "=", chatSessionId).and("monitortraceid", "=", String.valueOf(runId))});
        return log == null ? 0L : log.getLong("traceid");
    }

    /**
     * 记下一次运行（智能体的运行，任务流的一轮）的 trace（gai_log）：同一对话会话的 trace 有同一个会话 id（sessionid），
     * 运行 id 记为 monitortraceid；运行的智能体或任务流（field 为 "agent" 或 "process"），输入、输出、耗时，
     * 以及各 step（分录字段 -> 值，见 step），token 是各 step 之和。返回运行 id。
     */
    public static long saveTrace(Context context, String field, long id, String input, String output, long begin, List<Map<String, Object>> steps) {
        // 0 means this chat session has no earlier trace; the record then gets a newly generated
        // sessionid, which later runs of the same chat session find and reuse.
        long sessionId = SessionLogUtil.querySessionIdByChatSessionId(context.getChatSessionId());
        long traceId = ID.genLongId();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("gai_log");
        log.set("sessionid", sessionId == 0L ? ID.genLongId() : sessionId);
        log.set("traceid", traceId);
        log.set("chatsessionid", context.getChatSessionId());
        // monitortraceid gets the same value as traceid, and that value is returned, so passing
        // the return value to getAgentTraceIdByRunId finds this record.
        log.set("monitortraceid", String.valueOf(traceId));
        // field names both the reference and its bd_id column: "agent" sets agent and agentbd_id,
        // "process" sets process and processbd_id.
        log.set(field, id);
        log.set(field + "bd_id", id);
        log.set("traceinput", input);
        log.set("traceoutput", output);
        int tokens = 0;
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        for (Map<String, Object> step : steps) {
            DynamicObject entry = entries.addNew();
            // Every map key is written as an entry field, so keys must be entryentity field names;
            // stepid is set afterwards and overrides any stepid in the map.
            step.forEach(entry::set);
            entry.set("stepid", ID.genLongId());
            // The cast needs totaltoken to be an Integer, as step stores it; a missing or Long
            // value fails here. Steps with 120 and 30 tokens give 150.
            tokens += (Integer) step.get("totaltoken");
        }
        log.set("totaltoken", tokens);
        log.set("latency", System.currentTimeMillis() - begin);
        log.set("createtime", new Date());
        log.set("creator_id", RequestContext.get().getCurrUserId());
        log.set("createorg_id", RequestContext.get().getOrgId());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return traceId;
    }

    /**
     * 一个 step：类型（Constant.StepType）、模型、输入、输出、token、开始时间（毫秒，结束为现在）与元数据。
     */
    public static Map<String, Object> step(String type, String model, String input, String output, long tokens, long begin, JSONObject metadata) {
        // LinkedHashMap keeps insertion order, so saveTrace sets the fields in this order.
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("steptype", type);
        step.put("modelname", model);
        step.put("stepinput_tag", input);
        step.put("stepoutput_tag", output);
        // Narrowed to int to match the Integer cast in saveTrace.
        step.put("totaltoken", (int) tokens);
        step.put("latency", System.currentTimeMillis() - begin);
        step.put("stepbegintime", new Date(begin));
        step.put("stepfinishtime", new Date());
        step.put("createtime", new Date());
        // metadata must not be null, since toJSONString is called on it.
        step.put("metadata_tag", metadata.toJSONString());
        return step;
    }
}
