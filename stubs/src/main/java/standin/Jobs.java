// Host stand-in: background jobs dispatched during a runner command; they run after it, in order.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Jobs {
    private static final List<Runnable> QUEUE = new ArrayList<>();

    private Jobs() {
    }

    public static synchronized void add(Runnable job) {
        QUEUE.add(job);
    }

    /** Runs the queued jobs (and those they queue). */
    public static void runAll() {
        while (true) {
            Runnable next;
            synchronized (Jobs.class) {
                if (QUEUE.isEmpty()) {
                    return;
                }
                next = QUEUE.remove(0);
            }
            next.run();
        }
    }

    public static synchronized void reset() {
        QUEUE.clear();
    }
}
