// Stand-in for the maker's agent toolkit (mindstack): the ORM bindings of scripts, one cache a trace id.
package kd.ai.mindstack.script.adapter.orm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachedORMScriptBindings {
    private static final Map<String, CachedScriptORM> CACHES = new ConcurrentHashMap<>();

    public static CachedScriptORM create(String traceId) {
        return CACHES.computeIfAbsent(String.valueOf(traceId), k -> new CachedScriptORM());
    }
}
