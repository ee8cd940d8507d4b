// Stand-in for the knowledge service server: each schema's rows kept in memory by id. A row sent to
// it is indexed in the background (after the runner command): its text is embedded and the vector
// kept in the vector store (collection "kno_" + schema); the sender then hears the ids indexed.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class KnowledgeService {
    private static final Map<String, Map<Object, Map<String, Object>>> SCHEMAS = new LinkedHashMap<>();
    private static final int DIMENSION = 64;

    private KnowledgeService() {
    }

    public static synchronized void reset() {
        SCHEMAS.clear();
    }

    /** Takes rows (field key to value, "id" the row's id) to index; refuses a schema without a number. */
    public static void save(String schema, List<Map<String, Object>> rows, Consumer<List<Object>> indexed) {
        if (schema == null || schema.trim().isEmpty()) {
            throw new IllegalArgumentException("知识服务: 缺少知识库编码");
        }
        Jobs.add(() -> {
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                StringBuilder text = new StringBuilder();
                row.forEach((k, v) -> text.append("id".equals(k) || v == null ? "" : v + "\n"));
                Object id = row.get("id");
                synchronized (KnowledgeService.class) {
                    SCHEMAS.computeIfAbsent(schema, k -> new LinkedHashMap<>()).put(id, row);
                }
                VectorStore.upsert("kno_" + schema, ((Number) id).longValue(), 0, EmbeddingModel.embed(text.toString(), DIMENSION));
                ids.add(id);
            }
            indexed.accept(ids);
        });
    }

    public static synchronized void delete(String schema, List<Object> ids) {
        List<Long> vectorIds = new ArrayList<>();
        for (Object id : ids) {
            if (SCHEMAS.containsKey(schema)) {
                SCHEMAS.get(schema).remove(id);
            }
            vectorIds.add(((Number) id).longValue());
        }
        VectorStore.delete("kno_" + schema, vectorIds);
    }

    /** The schema's rows nearest to the text (best first, at most topK), each a copy with its similarity under "score". */
    public static synchronized List<Map<String, Object>> search(String schema, String text, int topK) {
        float[] vector = EmbeddingModel.embed(text == null ? "" : text, DIMENSION);
        List<Map<String, Object>> hits = new ArrayList<>();
        Map<Object, Map<String, Object>> rows = SCHEMAS.containsKey(schema) ? SCHEMAS.get(schema) : new LinkedHashMap<>();
        for (Long id : VectorStore.search("kno_" + schema, java.util.Collections.singletonList("0"), vector, topK)) {
            for (Map.Entry<Object, Map<String, Object>> row : rows.entrySet()) {
                if (row.getKey() instanceof Number && ((Number) row.getKey()).longValue() == id) {
                    Map<String, Object> hit = new LinkedHashMap<>(row.getValue());
                    float[] found = VectorStore.get("kno_" + schema, id);
                    double dot = 0;
                    for (int i = 0; i < DIMENSION; i++) {
                        dot += vector[i] * found[i];
                    }
                    hit.put("score", (float) dot);
                    hits.add(hit);
                }
            }
        }
        return hits;
    }

    /** A row the service holds, or null. */
    public static synchronized Map<String, Object> row(String schema, Object id) {
        return SCHEMAS.containsKey(schema) ? SCHEMAS.get(schema).get(id) : null;
    }
}
