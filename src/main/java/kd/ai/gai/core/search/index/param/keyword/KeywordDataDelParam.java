/*
 * Lists the entries KeywordService.batchDelData removes from one index. The builder fills a single
 * instance and build returns it as is. The index schema must be set before getIndexName reads its
 * name.
 */
package kd.ai.gai.core.search.index.param.keyword;

import java.util.List;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * 从索引删除关键字数据。
 */
public class KeywordDataDelParam {
    private KeywordIndexSchema indexName;
    private List<DelData> indexDelDatas;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getIndexName() {
        return indexName.getName();
    }

    public List<DelData> getIndexDelDatas() {
        return indexDelDatas;
    }

    /**
     * 要删除的一条关键字数据：数据 id 与字段。
     */
    public static class DelData {
        private final long id;
        /**
         * Each entry carries its field key, but batchDelData finds the document by id alone.
         */
        private final String fieldKey;

        public DelData(long id, String fieldKey) {
            this.id = id;
            this.fieldKey = fieldKey;
        }

        public long getId() {
            return id;
        }

        public String getFieldKey() {
            return fieldKey;
        }
    }

    /**
     * Each with-method replaces the earlier value rather than adding to it.
     */
    public static class Builder {
        private final KeywordDataDelParam param = new KeywordDataDelParam();

        public Builder withIndexName(KeywordIndexSchema schema) {
            param.indexName = schema;
            return this;
        }

        public Builder withIndexDelDatas(List<DelData> indexDelDatas) {
            param.indexDelDatas = indexDelDatas;
            return this;
        }

        public KeywordDataDelParam build() {
            return param;
        }
    }
}
