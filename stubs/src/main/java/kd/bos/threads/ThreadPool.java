// Host platform stand-in: a named thread pool; its tasks run after the runner command that gave
// them (standin.Jobs), as a pool's tasks finish after the request that started them.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
