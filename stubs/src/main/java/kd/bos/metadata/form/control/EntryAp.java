// Host platform stand-in: the layout of an entry grid: its columns, the client metadata they give
// and the runtime grid with one field editor a column (a checkbox or a text editor).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.CheckBoxField;

public class EntryAp {
    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp ap : items) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("id", ap.getId());
            column.put("key", ap.getKey());
            column.put("name", ap.getName() == null ? null : ap.getName().toString());
            columns.add(column);
        }
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("columns", columns);
        return control;
    }

    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        for (EntryFieldAp ap : items) {
            FieldEdit edit = ap.getField() instanceof CheckBoxField ? new FieldEdit() : new TextEdit();
            edit.setKey(ap.getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
