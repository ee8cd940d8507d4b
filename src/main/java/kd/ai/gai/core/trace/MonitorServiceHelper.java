/*
 * Gives the run-monitoring side read access to recorded traces by delegating to SessionLogUtil.
 */
package kd.ai.gai.core.trace;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.trace.util.SessionLogUtil;

/**
 * 运行监控：查询记录的轨迹（gai_log）。
 */
public class MonitorServiceHelper {
    /**
     * 一个 trace 的详情：{traces:[trace]}。
     */
    public static JSONObject queryTraceLogs(long traceId) {
        // The result shape, {traces:[trace]}, comes from SessionLogUtil.queryTraceDetail.
        return SessionLogUtil.queryTraceDetail(traceId);
    }
}
