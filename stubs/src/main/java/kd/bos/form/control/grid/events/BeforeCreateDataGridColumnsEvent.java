// Host platform stand-in: a data grid is about to create its columns; listeners add them.
package kd.bos.form.control.grid.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.grid.column.DataGridColumn;

public class BeforeCreateDataGridColumnsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<DataGridColumn> dataGridColumns = new ArrayList<>();

    public BeforeCreateDataGridColumnsEvent(Object source) {
        super(source);
    }

    public List<DataGridColumn> getDataGridColumns() {
        return dataGridColumns;
    }
}
