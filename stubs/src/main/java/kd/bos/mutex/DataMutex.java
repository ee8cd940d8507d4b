// Host platform stand-in: the data mutex: a lock on one row of an entity for an operation, held by
// the user who took it until that user releases it.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex {
    private static final Map<String, Long> LOCKS = new HashMap<>();

    public static synchronized void reset() {
        LOCKS.clear();
    }

    /** Takes the lock; true when it is free or already the current user's. */
    public static synchronized boolean require(String entity, Object pk, String operation) {
        long user = RequestContext.get().getCurrUserId();
        Long owner = LOCKS.putIfAbsent(entity + "|" + pk + "|" + operation, user);
        return owner == null || owner == user;
    }

    /** Gives the lock back when the current user holds it. */
    public static synchronized void release(String entity, Object pk, String operation) {
        LOCKS.remove(entity + "|" + pk + "|" + operation, RequestContext.get().getCurrUserId());
    }
}
