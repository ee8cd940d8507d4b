// Host platform stand-in: the grid of a list; it acts on its list view and tells its listeners
// when the picked rows change. On a form (no list view) it keeps its own rows: when the form is
// bound it hears its listeners (beforeBindData, columns, the rows' provider) and shows the rows,
// which the user picks with the runner's "select KEY ROW ...".
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<ListRowClickListener> doubleClickListeners = new ArrayList<>();
    private List<Integer> pickedRows = new ArrayList<>();

    private ListView list() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (!(getView() instanceof ListView)) {
            ListSelectedRowCollection copy = new ListSelectedRowCollection();
            copy.addAll(formSelected);
            return copy;
        }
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

    /** Filters of the list's own query (quick search). */
    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    /** Filters the client adds to the list's query. */
    public ListFilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    /** The list's paging, and "selDatas": one [primary key, row] a picked row. */
    public kd.bos.form.control.EntryState getEntryState() {
        List<Object> selDatas = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            selDatas.add(Arrays.asList(row.getPrimaryKeyValue(), row.getRowKey()));
        }
        entryState.put("selDatas", selDatas);
        return entryState;
    }

    /** The default view of the list form's design; the stand-in keeps no list designs, so none. */
    public String getDefaultView() {
        return null;
    }

    /** An instruction to the client: the view it shows the list in first. */
    public void setDefaultView(String defaultView) {
        shown("defaultView", defaultView);
    }

    public void selectRows(int row) {
        list().select(row);
    }

    public void selectRows(int[] rows) {
        if (getView() instanceof ListView) {
            list().select(rows);
            return;
        }
        formSelected.clear();
        for (int i : rows) {
            kd.bos.dataentity.entity.DynamicObject row = formRows.get(i);
            ListSelectedRow r = new ListSelectedRow(row.getPkValue());
            r.setRowKey(i);
            r.setNumber(row.containsProperty("number") ? row.getString("number") : null);
            r.setName(row.containsProperty("name") ? row.getString("name") : null);
            formSelected.add(r);
        }
        shown("selected", Arrays.toString(rows));
    }

    private final List<kd.bos.form.events.BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<kd.bos.list.events.CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private kd.bos.dataentity.entity.DynamicObjectCollection formRows = new kd.bos.dataentity.entity.DynamicObjectCollection();
    private final ListSelectedRowCollection formSelected = new ListSelectedRowCollection();

    public void addCreateListColumnsListener(kd.bos.list.events.CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    /** On a form: the grid's columns and rows, from its listeners. */
    @Override
    public void bindData() {
        if (getView() instanceof ListView) {
            return;
        }
        kd.bos.form.events.BeforeBindDataEvent bind = new kd.bos.form.events.BeforeBindDataEvent(this);
        new ArrayList<>(beforeBindDataListeners).forEach(l -> l.beforeBindData(bind));
        List<IListColumn> columns = new ArrayList<>();
        kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(this, columns);
        new ArrayList<>(columnsListeners).forEach(l -> l.createListColumns(args));
        kd.bos.form.events.BeforeCreateListDataProviderArgs provider = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        new ArrayList<>(providerListeners).forEach(l -> l.createListDataProvider(provider));
        if (provider.getListDataProvider() != null) {
            formRows = provider.getListDataProvider().getData(0, -1);
        }
        columns.removeIf(c -> c.getVisible() == 0);
        kd.bos.mvc.form.FormView view = (kd.bos.mvc.form.FormView) getView();
        view.say(getKey() + " 列: " + columns);
        for (int i = 0; i < formRows.size(); i++) {
            StringBuilder cells = new StringBuilder();
            for (IListColumn c : columns) {
                cells.append(cells.length() == 0 ? "" : " | ").append(formRows.get(i).get(c.getListFieldKey()));
            }
            view.say(getKey() + "[" + i + "] " + cells);
        }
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
        beforeBindDataListeners.add(listener);
    }

    /**
     * This stub drops the listener, so it is never called; the platform's list keeps pager click
     * listeners and calls them when the user changes pages.
     */
    public void addPagerClickListener(kd.bos.form.events.PagerClickListener listener) {
    }

    /**
     * This stub also drops this listener, so it is never called, whereas the platform's list calls
     * it when a query returns more rows than its limit.
     */
    public void addQueryExceedMaxCountListener(kd.bos.list.events.QueryExceedMaxCountListener listener) {
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        doubleClickListeners.add(listener);
    }

    /** The picked rows changed (ListView tells it). */
    public void selectRowsChanged() {
        List<Integer> old = pickedRows;
        pickedRows = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            pickedRows.add(row.getRowKey());
        }
        SelectRowsEvent e = new SelectRowsEvent(this, old, pickedRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(e);
        }
    }
}
