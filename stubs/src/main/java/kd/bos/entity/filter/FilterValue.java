// Host platform stand-in: one value of a filter condition row.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
