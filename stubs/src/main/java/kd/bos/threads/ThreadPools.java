// Host platform stand-in: runs a task once on a thread of its own; named pools (ThreadPool).
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        new Thread(task, name).start();
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return standin.Jobs::add;
    }
}
