// Host platform stand-in: the grid of an entry: its rows, focused row (the model's current row),
// ticked rows and the field editors in its columns; the user ticking rows (runner "select ENTRY
// ROW ...") tells its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.field.FieldEdit;

/**
 * Keeps the ticked rows as a list, while other grid settings are only reported as shown state.
 * Focus is the model's current row for this entry, so ticking, cell clicks and getEntryState all
 * read or move that index.
 */
public class EntryGrid extends Container {
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private List<Integer> selectedRows = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Locks (or unlocks) whole rows against editing. */
    public void setRowLock(boolean lock, int[] rows) {
        shown("rowlock" + java.util.Arrays.toString(rows), lock);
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

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The editors of the entry's fields. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        EntryProp entry = (EntryProp) getModel().getDataEntityType().findProperty(getKey());
        for (IDataEntityProperty p : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            // Only fields whose control is a FieldEdit are listed; other columns are skipped.
            if (getView().getControl(p.getName()) instanceof FieldEdit) {
                edits.add(getView().getControl(p.getName()));
            }
        }
        return edits;
    }

    /** The controls of the entry's fields. */
    public List<Control> getControls() {
        return new ArrayList<>(getFieldEdits());
    }

    /** The ticked rows. */
    public int[] getSelectRows() {
        return selectedRows.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Ticks the rows, the last one focused. */
    public void selectRows(int... rows) {
        selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    /** The user clicks ("cellClick") or double-clicks ("cellDoubleClick") the cell {row, fieldKey}. */
    @Override
    public boolean clientEvent(String name, String args) {
        if (!"cellClick".equals(name) && !"cellDoubleClick".equals(name)) {
            return super.clientEvent(name, args);
        }
        JSONObject cell = JSONObject.parseObject(args);
        CellClickEvent e = new CellClickEvent(this, cell.getIntValue("row"), cell.getString("fieldKey"));
        getModel().setEntryCurrentRowIndex(getKey(), e.getRow());
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            if ("cellClick".equals(name)) {
                l.cellClick(e);
            } else {
                l.cellDoubleClick(e);
            }
        }
        return true;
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
        // old still holds the previous list after the call below, because selectRows assigns a new
        // list rather than clearing this one.
        List<Integer> old = selectedRows;
        List<Integer> now = new ArrayList<>();
        for (int r : rows) {
            now.add(r);
        }
        // The last ticked row gets focus (ticking rows 2 and 5 focuses 5); an empty tick sets the
        // focus to -1.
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
