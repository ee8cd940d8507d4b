/*
 * Built through Builder, which fills one instance and returns that same object from build, so
 * later builder calls still change it. withIndexName must be called before getIndexName, which
 * reads the name from the schema.
 */
package kd.ai.gai.core.search.index.param.keyword;

import java.util.List;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;

/**
 * 向索引写入关键字数据。
 */
public class KeywordDataAddParam {
    private KeywordIndexSchema indexName;
    /**
     * Written one document at a time, in list order, by KeywordService.batchAddData.
     */
    private List<KeywordData> indexDatas;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getIndexName() {
        return indexName.getName();
    }

    public List<KeywordData> getIndexDatas() {
        return indexDatas;
    }

    public static class Builder {
        private final KeywordDataAddParam param = new KeywordDataAddParam();

        public Builder withIndexName(KeywordIndexSchema schema) {
            param.indexName = schema;
            return this;
        }

        public Builder withIndexDatas(List<KeywordData> indexDatas) {
            param.indexDatas = indexDatas;
            return this;
        }

        public KeywordDataAddParam build() {
            return param;
        }
    }
}
