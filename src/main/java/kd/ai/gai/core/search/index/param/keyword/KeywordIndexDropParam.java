/*
 * Names the index for KeywordService.delIndex; build returns the builder's one shared instance,
 * and the schema must be set before getIndexName resolves the name.
 */
package kd.ai.gai.core.search.index.param.keyword;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * 删除关键字索引。
 */
public class KeywordIndexDropParam {
    private KeywordIndexSchema indexName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getIndexName() {
        return indexName.getName();
    }

    public static class Builder {
        private final KeywordIndexDropParam param = new KeywordIndexDropParam();

        public Builder withIndexName(KeywordIndexSchema schema) {
            param.indexName = schema;
            return this;
        }

        public KeywordIndexDropParam build() {
            return param;
        }
    }
}
