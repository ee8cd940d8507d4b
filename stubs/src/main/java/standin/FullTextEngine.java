// Stand-in for the full-text search server (Elasticsearch): indices of documents kept in memory;
// a delete by query removes the documents whose fields hold the given values; a search finds the
// documents whose field contains the text.
package standin;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FullTextEngine {
    private static final Map<String, Map<String, Map<String, Object>>> INDICES = new LinkedHashMap<>();

    private FullTextEngine() {
    }

    public static synchronized void reset() {
        INDICES.clear();
    }

    public static synchronized boolean exists(String index) {
        return INDICES.containsKey(index);
    }

    /**
     * An index that already exists is kept with its documents and no error is raised, whereas
     * Elasticsearch rejects creating an index that already exists.
     */
    public static synchronized void createIndex(String index) {
        INDICES.putIfAbsent(index, new LinkedHashMap<>());
    }

    public static synchronized void dropIndex(String index) {
        INDICES.remove(index);
    }

    public static synchronized boolean delete(String index, String id) {
        return INDICES.containsKey(index) && INDICES.get(index).remove(id) != null;
    }

    /** The documents (by id) whose fields hold the filter's values and whose field contains the text; at most size (all when size <= 0). */
    public static synchronized Map<String, Map<String, Object>> search(String index, Map<String, Object> filter, String field, String text, int size) {
        // Matching here is a plain substring test on the field's string form, a missing index
        // gives an empty result, and size 0 returns everything; Elasticsearch analyzes text into
        // terms, fails on a missing index, and returns no hits for size 0.
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        Map<String, Map<String, Object>> docs = INDICES.get(index);
        for (Map.Entry<String, Map<String, Object>> doc : docs == null ? new LinkedHashMap<String, Map<String, Object>>().entrySet() : docs.entrySet()) {
            boolean all = String.valueOf(doc.getValue().get(field)).contains(text == null ? "" : text);
            for (Map.Entry<String, Object> f : filter.entrySet()) {
                all &= f.getValue().equals(doc.getValue().get(f.getKey()));
            }
            if (all && (size <= 0 || found.size() < size)) {
                found.put(doc.getKey(), doc.getValue());
            }
        }
        return found;
    }

    public static synchronized void index(String index, String id, Map<String, Object> doc) {
        INDICES.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(id, doc);
    }

    public static synchronized int count(String index) {
        return INDICES.containsKey(index) ? INDICES.get(index).size() : 0;
    }

    /** Deletes the documents where every field of the query holds its value (or one of its values). */
    public static synchronized long deleteByQuery(String index, Map<String, Object> query) {
        long n = 0;
        Map<String, Map<String, Object>> docs = INDICES.get(index);
        for (Iterator<Map<String, Object>> it = docs == null ? null : docs.values().iterator(); it != null && it.hasNext(); ) {
            Map<String, Object> doc = it.next();
            boolean all = true;
            for (Map.Entry<String, Object> q : query.entrySet()) {
                Object v = doc.get(q.getKey());
                all &= q.getValue() instanceof Collection ? ((Collection<?>) q.getValue()).contains(v) : q.getValue().equals(v);
            }
            if (all) {
                it.remove();
                n++;
            }
        }
        return n;
    }
}
