// Host platform stand-in: the grid of a list; it acts on its list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListView list() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public void refresh() {
        list().refresh();
    }

    public void setOrderBy(String orderBy) {
        list().setOrderBy(orderBy);
    }

    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private final ListFilterParameter clientQueryFilterParameter = new ListFilterParameter();
    private final kd.bos.form.control.EntryState entryState = new kd.bos.form.control.EntryState(-1);
    private String defaultView;

    /** Filters of the list's own query (quick search). */
    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    /** Filters the client adds to the list's query. */
    public ListFilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    /** The list's paging. */
    public kd.bos.form.control.EntryState getEntryState() {
        return entryState;
    }

    public String getDefaultView() {
        return defaultView;
    }

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }

    public void selectRows(int row) {
        list().select(row);
    }

    public void selectRows(int[] rows) {
        list().select(rows);
    }

    public void addActiveViewListener(kd.bos.form.control.events.ActiveViewListener listener) {
        activeViewListeners.add(listener);
    }

    /** The user switched the list between "gridview" and "cardview". */
    public void activeView(String view) {
        kd.bos.form.control.events.ActiveViewEvent e = new kd.bos.form.control.events.ActiveViewEvent(this, view);
        for (kd.bos.form.control.events.ActiveViewListener l : new java.util.ArrayList<>(activeViewListeners)) {
            l.activeView(e);
        }
    }

    private final java.util.List<kd.bos.form.control.events.ActiveViewListener> activeViewListeners = new java.util.ArrayList<>();

    public void addBeforeBindDataListener(kd.bos.form.events.BeforeBindDataListener listener) {
    }

    public void addPagerClickListener(kd.bos.form.events.PagerClickListener listener) {
    }

    public void addQueryExceedMaxCountListener(kd.bos.list.events.QueryExceedMaxCountListener listener) {
    }
}
