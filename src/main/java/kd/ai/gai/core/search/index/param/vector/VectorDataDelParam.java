/*
 * Describes a delete from one vector collection. The builder sets the collection schema and a list
 * of DelData, each naming a data id and a field key, and getCollectionName derives the collection
 * name from the schema when it is read.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * 从集合删除向量数据。
 */
public class VectorDataDelParam {
    private VectorCollectionSchema collectionName;
    private List<DelData> delDataList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCollectionName() {
        return collectionName.getName();
    }

    public List<DelData> getDelDataList() {
        return delDataList;
    }

    /**
     * 要删除的一条向量数据：数据 id 与字段。
     */
    public static class DelData {
        /**
         * The id and fieldKey together pick the entry, the same pairing VectorData uses, so one
         * data id can have separate entries per field.
         */
        private final long id;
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

    public static class Builder {
        /**
         * build returns this same instance, so later with calls on the builder still modify it.
         */
        private final VectorDataDelParam param = new VectorDataDelParam();

        public Builder withCollectionName(VectorCollectionSchema schema) {
            param.collectionName = schema;
            return this;
        }

        public Builder withDelDataList(List<DelData> delDataList) {
            param.delDataList = delDataList;
            return this;
        }

        public VectorDataDelParam build() {
            return param;
        }
    }
}
