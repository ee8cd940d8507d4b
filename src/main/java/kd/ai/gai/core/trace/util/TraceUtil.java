package kd.ai.gai.core.trace.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 轨迹工具。
 */
public class TraceUtil {
    /**
     * 会话中一次智能体运行记下的 trace id（gai_log 的 monitortraceid 是运行 id）；没有时为 0。
     */
    public static long getAgentTraceIdByRunId(String chatSessionId, long runId) {
        DynamicObject log = QueryServiceHelper.queryOne("gai_log", "traceid", new QFilter[]{
                new QFilter("chatsessionid", "=", chatSessionId).and("monitortraceid", "=", String.valueOf(runId))});
        return log == null ? 0L : log.getLong("traceid");
    }
}
