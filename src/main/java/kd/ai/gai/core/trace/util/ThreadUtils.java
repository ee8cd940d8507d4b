/*
 * Runs tasks on one shared platform cached pool named gai-async and carries over the submitting
 * thread's RequestContext.
 */
package kd.ai.gai.core.trace.util;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 后台线程：任务在平台的线程池（gai-async）中异步执行，并带上提交时的请求上下文。
 */
public class ThreadUtils {

    private static final Log log = LogFactory.getLog(ThreadUtils.class);

    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("gai-async", 1, 16);

    public static void execute(Runnable task) {
        // Captured on the caller's thread, because the task may read RequestContext.get(), as
        // saveTrace does for creator and org.
        RequestContext rc = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.set(rc);
            try {
                task.run();
            } catch (RuntimeException e) {
                // Runtime exceptions are logged and dropped; nothing is reported back to the
                // caller.
                log.error("async task failed: " + e, e);
            }
        });
    }
}
