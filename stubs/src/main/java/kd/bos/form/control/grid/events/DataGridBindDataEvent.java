// Host platform stand-in: a data grid asks for its rows; listeners set them (and columns kept
// with each row, such as the row key).
package kd.bos.form.control.grid.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.grid.DataGridRowBuilder;

public class DataGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DataGridRowBuilder builder = new DataGridRowBuilder();
    private final List<String> postCols = new ArrayList<>();
    private List<Object> data = new ArrayList<>();

    public DataGridBindDataEvent(Object source) {
        super(source);
    }

    public DataGridRowBuilder getDataGridRowBuilder() {
        return builder;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    public void addPostCol(String key) {
        postCols.add(key);
    }
}
