/*
 * Plain mutable request holding a knowledge base number and the ids of the data to delete. The ids
 * are typed as Object, so any id type passes through unchanged.
 */
package kd.ai.gai.core.search.param.knoData;

import java.util.List;

/**
 * 删除知识数据的请求：知识库编码和数据ID。
 */
public class DelKnoDataParam {
    private String schemaNumber;
    private List<Object> knoDataIds;

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public List<Object> getKnoDataIds() {
        return knoDataIds;
    }

    public void setKnoDataIds(List<Object> knoDataIds) {
        this.knoDataIds = knoDataIds;
    }
}
