/*
 * Describes a vector collection to create; VectorService.createCollection reads only its name. The
 * builder writes into one instance that build returns directly, and the schema must be set before
 * getCollectionName.
 */
package kd.ai.gai.core.search.index.param.vector;

import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;

/**
 * 建向量集合：集合、说明与向量维数。
 */
public class VectorCollectionCreateParam {
    private VectorCollectionSchema collectionName;
    /**
     * Stays null unless withDesc is called.
     */
    private String desc;
    /**
     * Stays 0 unless withDim is called.
     */
    private int dim;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCollectionName() {
        return collectionName.getName();
    }

    public String getDesc() {
        return desc;
    }

    public int getDim() {
        return dim;
    }

    public static class Builder {
        private final VectorCollectionCreateParam param = new VectorCollectionCreateParam();

        public Builder withCollectionName(VectorCollectionSchema schema) {
            param.collectionName = schema;
            return this;
        }

        public Builder withDesc(String desc) {
            param.desc = desc;
            return this;
        }

        public Builder withDim(int dim) {
            param.dim = dim;
            return this;
        }

        public VectorCollectionCreateParam build() {
            return param;
        }
    }
}
