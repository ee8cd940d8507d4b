// Host platform stand-in: the grid of an entry: its rows, focused row (the model's current row),
// ticked rows and the field editors in its columns; the user ticking rows (runner "select ENTRY
// ROW ...") tells its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends Container {
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private List<Integer> selectedRows = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void setColumnProperty(String field, String property, Object value) {
        shown(field + "." + property, value);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(getKey()));
    }

    /** Ticks the rows and focuses one, as a plug-in asks. */
    public void selectRows(int[] rows, int focusRow) {
        selectedRows = new ArrayList<>();
        for (int r : rows) {
            selectedRows.add(r);
        }
        getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        shown("selected", selectedRows);
    }

    /** The user ticked these rows (the last one focused). */
    public void select(int... rows) {
        List<Integer> old = selectedRows;
        List<Integer> now = new ArrayList<>();
        for (int r : rows) {
            now.add(r);
        }
        selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        if (rows.length > 0) {
            RowClickEvent click = new RowClickEvent(this, rows[rows.length - 1]);
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(click);
            }
        }
        SelectRowsEvent e = new SelectRowsEvent(this, old, now);
        for (SelectRowsEventListener l : new ArrayList<>(selectListeners)) {
            l.selectRowsChange(e);
        }
    }
}
