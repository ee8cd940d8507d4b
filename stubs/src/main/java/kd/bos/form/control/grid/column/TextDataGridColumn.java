// Host platform stand-in: a text column of a data grid.
package kd.bos.form.control.grid.column;

public class TextDataGridColumn extends DataGridColumn {
}
