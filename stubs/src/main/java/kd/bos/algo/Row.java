// Host platform stand-in: a row of a data set, read by column name.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toUpperCase());
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }
}
