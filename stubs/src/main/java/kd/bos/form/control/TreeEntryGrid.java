// Host platform stand-in: the grid of a tree entry (rows linked by "pid"): expanding rows, hiding
// operation column items of a row, and the listeners of the data packaged for the client.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.PackageDataListener;

public class TreeEntryGrid extends EntryGrid {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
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
