// Host platform stand-in: hears a data grid creating its columns.
package kd.bos.form.control.grid.events;

public interface BeforeCreateDataGridColumnsListener {
    void beforeCreateDataGridColumns(BeforeCreateDataGridColumnsEvent e);
}
