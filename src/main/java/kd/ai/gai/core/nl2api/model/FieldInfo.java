/*
 * Groups the fields chosen for one entity, named by entityNumber, as a list of PlainField records.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * 一个实体选中的字段。
 */
public class FieldInfo {
    private String entityNumber;
    /**
     * Held by reference and null until setPlainFieldList is called.
     */
    private List<PlainField> plainFieldList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<PlainField> getPlainFieldList() {
        return plainFieldList;
    }

    public void setPlainFieldList(List<PlainField> plainFieldList) {
        this.plainFieldList = plainFieldList;
    }
}
