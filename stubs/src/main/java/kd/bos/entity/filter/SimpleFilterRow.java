// Host platform stand-in: one condition of a filter grid: field, compare operator (as QFilter
// takes it: =, >, like, ...) and value.
package kd.bos.entity.filter;

import java.io.Serializable;

public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private String compareType;
    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
