/*
 * Copies the trace id kept on a chat context onto the current request, so model calls made later
 * in this request continue that chat's trace.
 */
package kd.ai.gai.core.util;

import kd.ai.gai.core.engine.Context;
import kd.bos.context.RequestContext;

/**
 * 模型服务调用的跟踪。
 */
public class MaaSUtils {
    /**
     * 在当前请求中接着会话发起时的跟踪 id（会话没有时不变）。
     */
    public static void restoreTraceData(Context context) {
        if (context != null && context.getChatTraceId() != null) {
            RequestContext.get().setTraceId(context.getChatTraceId());
        }
    }
}
