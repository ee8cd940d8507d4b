/*
 * Mutable request for saving knowledge rows. Each inner array of data is one row whose values line
 * up by position with fieldKeys, e.g. fieldKeys [a, b] and a row {1, "x"} mean a is 1 and b is
 * "x".
 */
package kd.ai.gai.core.search.param.knoData;

import java.util.List;

/**
 * 新增或修改知识数据的请求：知识库编码、字段标识和按字段顺序排列的各行数据。
 */
public class SaveKnoDataParam {
    private String schemaNumber;
    private List<String> fieldKeys;
    private Object[][] data;

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }
}
