/*
 * Derives the keyword index name from a knowledge base id, e.g. id 42 gives
 * "gai_struct_keyword_42". toString returns the same name.
 */
package kd.ai.gai.core.search.index.schema;

/**
 * 结构化知识库（id）的关键字索引：名称是 "gai_struct_keyword_" 加 id。
 */
public class KeywordIndexSchema {
    private final long id;

    public KeywordIndexSchema(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return "gai_struct_keyword_" + id;
    }

    @Override
    public String toString() {
        return getName();
    }
}
