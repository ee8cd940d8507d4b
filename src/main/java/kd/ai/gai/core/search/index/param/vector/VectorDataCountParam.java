/*
 * Names the vector collection whose entries are to be counted. The builder stores the schema, and
 * getCollectionName derives the name from it on every read, so a schema must be set before the
 * name is asked for.
 */
package kd.ai.gai.core.search.index.param.vector;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * 集合中的向量数。
 */
public class VectorDataCountParam {
    private VectorCollectionSchema collectionName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCollectionName() {
        return collectionName.getName();
    }

    public static class Builder {
        private final VectorDataCountParam param = new VectorDataCountParam();

        public Builder withCollectionName(VectorCollectionSchema schema) {
            param.collectionName = schema;
            return this;
        }

        public VectorDataCountParam build() {
            return param;
        }
    }
}
