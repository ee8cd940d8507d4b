// Stand-in for the vector database server (Milvus / VDB): collections of vectors kept in memory by id,
// each tagged with the group (repository) it belongs to.
package standin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class VectorStore {
    private static final Map<String, Map<Long, Object[]>> COLLECTIONS = new LinkedHashMap<>();

    private VectorStore() {
    }

    public static synchronized void reset() {
        COLLECTIONS.clear();
    }

    public static synchronized void upsert(String collection, long id, long group, float[] vector) {
        COLLECTIONS.computeIfAbsent(collection, k -> new LinkedHashMap<>()).put(id, new Object[]{group, vector});
    }

    /** Deletes the vectors of these ids; the number deleted. */
    public static synchronized int delete(String collection, Collection<Long> ids) {
        Map<Long, Object[]> c = COLLECTIONS.get(collection);
        int n = 0;
        for (Long id : ids) {
            if (c != null && c.remove(id) != null) {
                n++;
            }
        }
        return n;
    }

    public static synchronized int count(String collection) {
        Map<Long, Object[]> c = COLLECTIONS.get(collection);
        return c == null ? 0 : c.size();
    }
}
