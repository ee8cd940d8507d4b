// Host platform stand-in: runs a task once in the background (after the runner command); named pools (ThreadPool).
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        standin.Jobs.add(task);
    }

    /**
     * The name and sizes are ignored here: no pool is made, and every task goes to standin.Jobs.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return standin.Jobs::add;
    }
}
