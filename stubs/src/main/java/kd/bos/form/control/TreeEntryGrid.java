// Host platform stand-in: the grid of a tree entry (rows linked by "pid"): expanding and collapsing rows, hiding
// operation column items of a row.
package kd.bos.form.control;

import java.util.List;


public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
        shown("collapse", collapse);
    }

    public void expand(int row) {
        shown("expand", row);
    }

    public void expand(int[] rows) {
        shown("expand", java.util.Arrays.toString(rows));
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operationKeys) {
        shown(operationColumnKey + "[" + row + "].hidden", operationKeys);
    }
}
