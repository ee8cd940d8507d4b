// Stand-in for the maker's agent toolkit (mindstack): retries a call a number of times, waiting between tries.
package kd.ai.mindstack.utils;

import java.util.concurrent.Callable;

public class RetryUtils {
    public static <T> T retry(Callable<T> call, int times, long intervalMs, Class<? extends Exception> retryOn) throws Exception {
        for (int i = 1; ; i++) {
            try {
                return call.call();
            } catch (Exception e) {
                if (i >= times || !retryOn.isInstance(e)) {
                    throw e;
                }
                Thread.sleep(intervalMs);
            }
        }
    }
}
