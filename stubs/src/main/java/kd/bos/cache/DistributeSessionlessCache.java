// Host platform stand-in: the distributed cache shared by all sessions: values by key, in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    public Object get(String key) {
        return VALUES.get(key);
    }

    public void put(String key, String value) {
        VALUES.put(key, value);
    }
}
