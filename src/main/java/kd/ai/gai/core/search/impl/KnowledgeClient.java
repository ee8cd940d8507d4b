/*
 * Defines the service the structured data path uses to save, delete and search by schema. get()
 * loads the first registered implementation on every call, and iterator().next() throws
 * NoSuchElementException when none is registered.
 */
package kd.ai.gai.core.search.impl;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Consumer;

/**
 * 知识服务的客户端：按知识库编码（schema）保存、删除、检索数据。实现由宿主提供（java.util.ServiceLoader 登记）。
 */
public interface KnowledgeClient {
    static KnowledgeClient get() {
        return ServiceLoader.load(KnowledgeClient.class).iterator().next();
    }

    /** 交给服务向量化的数据（字段 -> 值，"id" 为数据 id）；服务完成后以完成的 id 调用 indexed。 */
    void save(String schema, List<Map<String, Object>> rows, Consumer<List<Object>> indexed);

    void delete(String schema, List<Object> ids);

    /** 与检索文本最相近的数据（至多 topK 条，相似度从高到低），相似度在 "score" 下。 */
    List<Map<String, Object>> search(String schema, String text, int topK);
}
