// Stand-in for the maker's agent toolkit (mindstack): the ORM a script uses, with its query cache.
package kd.ai.mindstack.script.adapter.orm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachedScriptORM {
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public void clearAllCache() {
        cache.clear();
    }
}
