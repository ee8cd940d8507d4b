// Host platform stand-in: a distributed lock, here a reentrant lock in this process by key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;

    private DLock(String key) {
        lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    @Override
    public void close() {
    }
}
