/*
 * Abstracts full-text index operations: creating, dropping and checking indexes, storing and
 * deleting documents by id, searching one field under filters, deleting by field match, and
 * counting documents.
 */
package kd.ai.gai.core.service.es;

import java.util.Map;
import java.util.ServiceLoader;

/**
 * 全文检索服务（ES）的客户端：索引中的文档按 id 存放。实现由宿主提供（java.util.ServiceLoader 登记）。
 */
public interface FullTextClient {
    static FullTextClient get() {
        // Loads the providers anew on each call and takes the first one. With none registered,
        // next throws NoSuchElementException.
        return ServiceLoader.load(FullTextClient.class).iterator().next();
    }

    boolean exists(String index);

    void createIndex(String index);

    void dropIndex(String index);

    void index(String index, String id, Map<String, Object> doc);

    boolean delete(String index, String id);

    /** 字段值符合 filter、field 字段含 text 的文档（id -> 文档），至多 size 个（size <= 0 时不限）。 */
    Map<String, Map<String, Object>> search(String index, Map<String, Object> filter, String field, String text, int size);

    /** 删除 query 的每个字段都符合（值相等，或在值的集合中）的文档，返回删除的个数。 */
    long deleteByQuery(String index, Map<String, Object> query);

    int count(String index);
}
