/*
 * Carries only the index for KeywordService.queryCountByIndexName; the builder fills and returns
 * one shared instance, and the schema must be set before getIndexName is called.
 */
package kd.ai.gai.core.search.index.param.keyword;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * 索引中的数据条数。
 */
public class KeywordDataCountParam {
    private KeywordIndexSchema indexName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getIndexName() {
        return indexName.getName();
    }

    public static class Builder {
        private final KeywordDataCountParam param = new KeywordDataCountParam();

        public Builder withIndexName(KeywordIndexSchema schema) {
            param.indexName = schema;
            return this;
        }

        public KeywordDataCountParam build() {
            return param;
        }
    }
}
