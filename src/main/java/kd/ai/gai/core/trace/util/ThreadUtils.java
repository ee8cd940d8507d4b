package kd.ai.gai.core.trace.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 后台线程：任务在线程池中异步执行，并带上提交时的请求上下文。
 */
public class ThreadUtils {

    private static final Log log = LogFactory.getLog(ThreadUtils.class);

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gai-async");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task) {
        RequestContext rc = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.set(rc);
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("async task failed: " + e, e);
            }
        });
    }
}
