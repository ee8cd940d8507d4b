/*
 * Carries the vector collection to drop, set through a builder. getCollectionName derives the name
 * from the held schema on each read, e.g. schema id 7 gives "gai_struct_vector_7", so a schema
 * must be set first.
 */
package kd.ai.gai.core.search.index.param.vector;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * 删除向量集合。
 */
public class VectorCollectionDropParam {
    private VectorCollectionSchema collectionName;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCollectionName() {
        return collectionName.getName();
    }

    public static class Builder {
        /**
         * The builder fills one instance and build returns that same instance, so with calls made
         * after build still change it.
         */
        private final VectorCollectionDropParam param = new VectorCollectionDropParam();

        public Builder withCollectionName(VectorCollectionSchema schema) {
            param.collectionName = schema;
            return this;
        }

        public VectorCollectionDropParam build() {
            return param;
        }
    }
}
