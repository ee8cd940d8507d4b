// Host platform stand-in: a field a list shows or queries.
package kd.bos.entity.datamodel;

public class ListField {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private String entityName;

    public ListField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
