// Host platform stand-in: a grid whose columns and rows a plug-in builds; when the form is bound
// it asks its listeners for the columns, then for the rows, and shows them.
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.grid.column.DataGridColumn;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsEvent;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsListener;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;

public class DataGrid extends Control {
    private final List<BeforeCreateDataGridColumnsListener> columnListeners = new ArrayList<>();
    private final List<DataGridBindDataListener> bindListeners = new ArrayList<>();

    public void addBeforeCreateDataGridColumnsListener(BeforeCreateDataGridColumnsListener listener) {
        columnListeners.add(listener);
    }

    public void addBindDataListener(DataGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    @Override
    public void bindData() {
        BeforeCreateDataGridColumnsEvent columns = new BeforeCreateDataGridColumnsEvent(this);
        for (BeforeCreateDataGridColumnsListener l : columnListeners) {
            l.beforeCreateDataGridColumns(columns);
        }
        List<String> captions = new ArrayList<>();
        for (DataGridColumn c : columns.getDataGridColumns()) {
            captions.add(c.getKey() + ":" + c.getCaption());
        }
        shown("columns", captions);
        DataGridBindDataEvent data = new DataGridBindDataEvent(this);
        for (DataGridBindDataListener l : bindListeners) {
            l.dataGridBindData(data);
        }
        shown("rows", data.getData());
    }
}
