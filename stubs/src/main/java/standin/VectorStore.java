// Stand-in for the vector database server (Milvus / VDB): collections of vectors kept in memory by id,
// each tagged with the group (repository) it belongs to.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VectorStore {
    private static final Map<String, Map<Long, Object[]>> COLLECTIONS = new LinkedHashMap<>();

    private VectorStore() {
    }

    public static synchronized void reset() {
        COLLECTIONS.clear();
    }

    public static synchronized boolean exists(String collection) {
        return COLLECTIONS.containsKey(collection);
    }

    /** Creates an empty collection; false when it is there already. */
    public static synchronized boolean createCollection(String collection) {
        return COLLECTIONS.putIfAbsent(collection, new LinkedHashMap<>()) == null;
    }

    public static synchronized boolean dropCollection(String collection) {
        return COLLECTIONS.remove(collection) != null;
    }

    public static synchronized void upsert(String collection, long id, long group, float[] vector) {
        // Upserting into a missing collection creates it here, unlike Milvus, which rejects the
        // call.
        COLLECTIONS.computeIfAbsent(collection, k -> new LinkedHashMap<>()).put(id, new Object[]{group, vector});
    }

    /** The vector of an id, or null. */
    public static synchronized float[] get(String collection, long id) {
        Map<Long, Object[]> c = COLLECTIONS.get(collection);
        return c == null || !c.containsKey(id) ? null : (float[]) c.get(id)[1];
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

    /** The ids of the vectors of these groups nearest to the vector (cosine similarity), at most topK. */
    public static synchronized List<Long> search(String collection, Collection<String> groups, float[] vector, int topK) {
        Map<Long, Double> scores = new LinkedHashMap<>();
        Map<Long, Object[]> c = COLLECTIONS.get(collection);
        // A missing collection gives an empty list here, unlike Milvus, which reports an error.
        for (Map.Entry<Long, Object[]> e : c == null ? new LinkedHashMap<Long, Object[]>().entrySet() : c.entrySet()) {
            if (groups.contains(String.valueOf(e.getValue()[0]))) {
                scores.put(e.getKey(), cosine(vector, (float[]) e.getValue()[1]));
            }
        }
        List<Long> ids = new ArrayList<>(scores.keySet());
        ids.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));
        return ids.subList(0, Math.min(topK, ids.size()));
    }

    private static double cosine(float[] a, float[] b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        // Vectors of different lengths are scored over the shorter one here, while Milvus rejects
        // vectors of the wrong dimension.
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    public static synchronized int count(String collection) {
        Map<Long, Object[]> c = COLLECTIONS.get(collection);
        return c == null ? 0 : c.size();
    }
}
