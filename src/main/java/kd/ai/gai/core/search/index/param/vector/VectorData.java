/*
 * Holds one vector row that ties a data id and a field to its embedding. The fields are final, but
 * the float array is stored and returned as given, so a caller's changes to it show through.
 */
package kd.ai.gai.core.search.index.param.vector;

/**
 * 一条向量数据：数据 id、字段、字段名称与向量。
 */
public class VectorData {
    private final long id;
    private final String fieldKey;
    private final String fieldName;
    private final float[] vector;

    public VectorData(long id, String fieldKey, String fieldName, float[] vector) {
        this.id = id;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.vector = vector;
    }

    public long getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public float[] getVector() {
        return vector;
    }
}
