/*
 * Reads the gai_log records written by TraceUtil and shapes them into JSON for trace views. Each
 * record is one trace carrying sessionid and traceid, and its steps are the entryentity entries.
 * Session queries load every trace of a sessionid ordered by createtime, then id, and the private
 * traces helper turns each record into a compact trace object. querySessionDetailSample adds sums
 * and header fields on top of that same structure. queryStepDetail finds the record that owns a
 * step through the entry's stepid, then picks the matching entry.
 */
package kd.ai.gai.core.trace.util;

import java.text.SimpleDateFormat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.trace.constant.Constant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会话日志（gai_log）的读取：一行一次 trace（sessionid、traceid），分录 entryentity 为它的各个 step。
 */
public class SessionLogUtil {
    /**
     * 步骤输入中用户的话：JSON 输入里最后一条 role 为 user 的消息内容，或 input 字段；
     * 不是这样的 JSON 时为 null。
     */
    public static String getUserInput(String stepInput) {
        // Only input that starts with a brace after trimming is parsed, so plain text or a JSON
        // array returns null instead of reaching parseObject.
        if (stepInput == null || !stepInput.trim().startsWith("{")) {
            return null;
        }
        JSONObject input = JSON.parseObject(stepInput);
        JSONArray messages = input.getJSONArray("messages");
        String text = null;
        // Every message is scanned and later user messages overwrite earlier ones, so the last
        // user turn wins: user "hi", assistant, user "bye" gives "bye". A missing messages array
        // skips the loop.
        for (int i = 0; messages != null && i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.getString("role"))) {
                text = m.getString("content");
            }
        }
        // Falls back to the top-level input field only when no user message had content; that
        // field may also be absent, which gives null.
        return text != null ? text : input.getString("input");
    }

    /** 对话的会话标识（chatsessionid）对应的会话id，没有时为 0。 */
    public static Long querySessionIdByChatSessionId(String chatSessionId) {
        // queryOne takes any one matching row with no ordering; rows written by saveTrace for one
        // chat session all carry the same sessionid, so any of them gives the same answer.
        DynamicObject log = QueryServiceHelper.queryOne("gai_log", "sessionid", new QFilter[]{new QFilter("chatsessionid", "=", chatSessionId)});
        // 0 is the no-match value that saveTrace checks before generating a fresh session id.
        return log == null ? 0L : log.getLong("sessionid");
    }

    /** 符合条件的 trace 及其 step，按创建时间排序。 */
    public static DynamicObject[] querySessionTraces(QFilter[] filters) {
        // load returns full objects including the entry collection; the order string sorts by
        // createtime with id breaking ties.
        return BusinessDataServiceHelper.load("gai_log", "sessionid,chatsessionid,traceid,entryentity", filters, "createtime,id");
    }

    /** 符合条件的第一个 trace（sessionid、traceid），没有时为 null。 */
    public static DynamicObject queryTraceDetail(QFilter[] filters) {
        return QueryServiceHelper.queryOne("gai_log", "sessionid,traceid", filters);
    }

    /** 一个 trace 的详情：{traces:[trace]}。 */
    public static JSONObject queryTraceDetail(long traceId) {
        return traces(BusinessDataServiceHelper.load("gai_log", "*", new QFilter[]{new QFilter("traceid", "=", traceId)}));
    }

    /** 会话的概要：对话标识、trace 数、总 token、总耗时（毫秒）、组织、用户、流程名称和各 trace。 */
    public static JSONObject querySessionDetailSample(long sessionId) {
        // Loaded in createtime, id order, so the traces array and the header fields taken from the
        // first element refer to the earliest trace.
        DynamicObject[] logs = BusinessDataServiceHelper.load("gai_log", "*", new QFilter[]{new QFilter("sessionid", "=", sessionId)}, "createtime,id");
        JSONObject data = traces(logs);
        long totalToken = 0;
        long latency = 0;
        for (DynamicObject log : logs) {
            // Token counts are added as ints into a long, so summing many traces stays out of int
            // overflow.
            totalToken += log.getInt("totaltoken");
            latency += log.getLong("latency");
        }
        data.put("tracenum", logs.length);
        data.put("totaltoken", totalToken);
        data.put("latency", latency);
        // With no traces the result still has an empty traces array and zero totals, but no
        // chatsessionid or name fields.
        if (logs.length > 0) {
            data.put("chatsessionid", logs[0].getString("chatsessionid"));
            data.put("createorg_name", name(logs[0].getDynamicObject("createorg")));
            data.put("username", name(logs[0].getDynamicObject("creator")));
            data.put("processname", name(logs[0].getDynamicObject("processbd")));
        }
        return data;
    }

    /** 一个 step 的详情，没有时为 null。 */
    public static JSONObject queryStepDetail(long stepId) {
        // The filter on entryentity.stepid selects the parent trace that owns the step; the record
        // brings all its entries, so the loop must pick the one whose stepid matches.
        DynamicObject log = BusinessDataServiceHelper.loadSingle("gai_log", new QFilter[]{new QFilter("entryentity.stepid", "=", stepId)});
        // A missing record iterates over an empty array and falls through to null.
        for (DynamicObject step : log == null ? new DynamicObject[0] : log.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0])) {
            if (step.getLong("stepid") == stepId) {
                JSONObject data = new JSONObject();
                data.put("stepid", stepId);
                data.put("steptype", step.getString("steptype"));
                data.put("steptype_name", Constant.StepType.getStepTypeName(step.getString("steptype")));
                data.put("stepinput", step.getString("stepinput_tag"));
                data.put("stepoutput", step.getString("stepoutput_tag"));
                for (String key : new String[]{"metadata_tag", "tags", "thought_tag", "conversation_tag", "gptprocessnodename", "modelname"}) {
                    data.put(key, step.getString(key));
                }
                data.put("gptprocessnodeid", step.getLong("gptprocessnodeid"));
                data.put("totaltoken", step.getInt("totaltoken"));
                data.put("latency", step.getLong("latency"));
                // SimpleDateFormat is not thread-safe, so a new one is made here; a null step
                // createtime stays null instead of being formatted.
                data.put("step_createtime", step.getDate("createtime") == null ? null
                        : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(step.getDate("createtime")));
                return data;
            }
        }
        return null;
    }

    /**
     * Builds {traces:[...]} with one object per record in the given order; traceid is written as a
     * string so a 64-bit id keeps every digit for JSON readers that hold numbers as doubles.
     */
    private static JSONObject traces(DynamicObject[] logs) {
        JSONArray traces = new JSONArray();
        for (DynamicObject log : logs) {
            JSONObject trace = new JSONObject();
            trace.put("traceid", String.valueOf(log.getLong("traceid")));
            for (String key : new String[]{"traceinput", "tracethoughtoutput", "traceoutput"}) {
                trace.put(key, log.getString(key));
            }
            trace.put("totaltoken", log.getInt("totaltoken"));
            trace.put("latency", log.getLong("latency"));
            trace.put("createtime", log.getDate("createtime"));
            traces.add(trace);
        }
        JSONObject data = new JSONObject();
        data.put("traces", traces);
        return data;
    }

    /**
     * An unset base-data reference gives null instead of throwing.
     */
    private static String name(DynamicObject basedata) {
        return basedata == null ? null : basedata.getString("name");
    }
}
