/*
 * Carries a target vector collection and the rows to write into it, assembled by a builder.
 * Callers can read the derived collection name or the schema itself, which also gives the
 * knowledge base id.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * 向集合写入向量数据。
 */
public class VectorDataAddParam {
    private VectorCollectionSchema collectionName;
    private List<VectorData> vectorDataList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCollectionName() {
        return collectionName.getName();
    }

    public VectorCollectionSchema getVectorCollectionSchema() {
        return collectionName;
    }

    public List<VectorData> getVectorDataList() {
        return vectorDataList;
    }

    public static class Builder {
        /**
         * The builder fills a single instance and build hands back that instance, so with methods
         * called after build still change the returned object.
         */
        private final VectorDataAddParam param = new VectorDataAddParam();

        public Builder withCollectonName(VectorCollectionSchema schema) {
            param.collectionName = schema;
            return this;
        }

        public Builder withVectorDataList(List<VectorData> vectorDataList) {
            param.vectorDataList = vectorDataList;
            return this;
        }

        public VectorDataAddParam build() {
            return param;
        }
    }
}
