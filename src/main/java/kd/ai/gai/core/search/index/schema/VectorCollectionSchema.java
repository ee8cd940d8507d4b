/*
 * Derives the vector collection name from a knowledge base id, e.g. id 42 gives
 * "gai_struct_vector_42". toString returns it too, so the schema prints as its name.
 */
package kd.ai.gai.core.search.index.schema;

/**
 * 结构化知识库（id）的向量集合：名称是 "gai_struct_vector_" 加 id。
 */
public class VectorCollectionSchema {
    private final long id;

    public VectorCollectionSchema(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return "gai_struct_vector_" + id;
    }

    @Override
    public String toString() {
        return getName();
    }
}
