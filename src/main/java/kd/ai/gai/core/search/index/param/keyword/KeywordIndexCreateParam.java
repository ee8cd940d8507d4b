/*
 * Describes an index to create; KeywordService.createIndex uses only its name. Builder methods
 * write into one instance that build returns directly, and getIndexName needs the schema set
 * first.
 */
package kd.ai.gai.core.search.index.param.keyword;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * 建关键字索引：索引与说明。
 */
public class KeywordIndexCreateParam {
    private KeywordIndexSchema indexName;
    /**
     * Stays null unless withDesc is called.
     */
    private String desc;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getIndexName() {
        return indexName.getName();
    }

    public String getDesc() {
        return desc;
    }

    public static class Builder {
        private final KeywordIndexCreateParam param = new KeywordIndexCreateParam();

        public Builder withIndexName(KeywordIndexSchema schema) {
            param.indexName = schema;
            return this;
        }

        public Builder withDesc(String desc) {
            param.desc = desc;
            return this;
        }

        public KeywordIndexCreateParam build() {
            return param;
        }
    }
}
