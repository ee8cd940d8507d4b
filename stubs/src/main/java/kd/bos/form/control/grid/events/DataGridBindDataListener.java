// Host platform stand-in: hears a data grid asking for its rows.
package kd.bos.form.control.grid.events;

public interface DataGridBindDataListener {
    void dataGridBindData(DataGridBindDataEvent e);
}
