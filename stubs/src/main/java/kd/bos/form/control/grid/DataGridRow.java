// Host platform stand-in: a row of a data grid, its values by column key.
package kd.bos.form.control.grid;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataGridRow {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public Object get() {
        return values;
    }
}
