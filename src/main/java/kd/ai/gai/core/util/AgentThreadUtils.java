/*
 * Hands agent background tasks to ThreadUtils so they share its pool and request context.
 */
package kd.ai.gai.core.util;

import kd.ai.gai.core.trace.util.ThreadUtils;

/**
 * 智能体的后台任务：交给后台线程池执行。
 */
public class AgentThreadUtils {

    public static void execute(Runnable task) {
        ThreadUtils.execute(task);
    }
}
