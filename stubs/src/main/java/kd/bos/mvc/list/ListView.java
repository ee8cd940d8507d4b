// Host platform stand-in: an open list of an entity's rows: its columns (the entity's fields but
// large texts' "_tag" fields, as plug-ins change them), setFilter, the data provider,
// beforePackageData; rows can be picked, their hyperlinks clicked (the row's bill opens), exported
// to an Excel file, and in a lookup (F7) list the picked rows are returned to the parent with
// "btnok". A tree list (a StandardTreeListPlugin among its plug-ins) shows the nodes its tree
// filter finds. Rows preselected by the show parameter start picked. A list that shows used rows
// only keeps those enabled; one that shows approved rows only, of an entity that is audited (its
// definition declares an audit operation), those with status C.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import standin.Registry;
import standin.Store;

public class ListView extends kd.bos.mvc.form.FormView implements IListView {
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private String orderBy;
    private TreeListView treeListView;
    private final List<kd.bos.list.IListColumn> columns = new ArrayList<>();

    private ListShowParameter listParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    protected List<String> pluginClasses() {
        List<String> classes = new ArrayList<>(Registry.listPlugins(getBillFormId()));
        if (!"bos_list".equals(getFormId())) {
            classes.addAll(Registry.formPlugins(getFormId()));
        }
        return classes;
    }

    @Override
    public String label() {
        return getBillFormId() + "(列表)";
    }

    @Override
    public boolean open() {
        kd.bos.form.control.Toolbar bar = getControl("toolbarap");
        for (IFormPlugin p : plugins) {
            if (p instanceof kd.bos.form.control.events.ItemClickListener) {
                bar.addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
            }
        }
        if (!super.open()) {
            return false;
        }
        createColumns();
        if (plugins.stream().anyMatch(p -> p instanceof kd.bos.list.plugin.StandardTreeListPlugin)) {
            java.util.EventObject e = new java.util.EventObject(this);
            fire(p -> ((kd.bos.list.plugin.StandardTreeListPlugin) p).initializeTree(e), kd.bos.list.plugin.StandardTreeListPlugin.class);
            List<String> nodes = new ArrayList<>();
            for (DynamicObject node : Store.load(getBillFormId(), getTreeListView().getTreeModel().getTreeFilter().toArray(new QFilter[0]), null, 0, -1)) {
                nodes.add(String.valueOf(node.containsProperty("number") ? node.get("number") : node.getPkValue()));
            }
            say("树: " + nodes);
        }
        refresh();
        List<String> preselected = new ArrayList<>();
        for (Object pk : listParameter().getSelectedRows()) {
            preselected.add(String.valueOf(pk));
        }
        for (int i = 0; i < rows.size(); i++) {
            if (preselected.contains(String.valueOf(rows.get(i).getPkValue()))) {
                pick(i);
            }
        }
        return true;
    }

    private <T> void fire(java.util.function.Consumer<IFormPlugin> event, Class<T> kind) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (kind.isInstance(p)) {
                event.accept(p);
            }
        }
    }

    /** The list's columns: the entity's fields, as the plug-ins change them. */
    private void createColumns() {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : Store.type(getBillFormId()).getProperties()) {
            if (!"id".equals(p.getName()) && !p.getName().endsWith("_tag") && !(p instanceof kd.bos.entity.property.EntryProp)) {
                kd.bos.list.ListColumn c = new kd.bos.list.ListColumn();
                c.setKey(p.getName());
                c.setListFieldKey(p.getName());
                c.setCaption(p.getDisplayName() != null ? new kd.bos.dataentity.entity.LocaleString(p.getDisplayName().toString())
                        : new kd.bos.dataentity.entity.LocaleString(p.getName()));
                columns.add(c);
            }
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(args));
        List<kd.bos.list.IListColumn> visible = new ArrayList<>(columns);
        visible.removeIf(c -> c.getVisible() == 0);
        say("列: " + visible);
    }

    /** Exports the list's rows to an Excel file: a header row of captions (a plug-in's caption first), then the rows. */
    public void export() throws java.io.IOException {
        DynamicObjectCollection rows = query();
        kd.bos.form.events.AfterQueryOfExportEvent query = new kd.bos.form.events.AfterQueryOfExportEvent(this);
        fireList(p -> p.afterQueryOfExport(query));
        kd.bos.form.events.BeforeExportFileEvent before = new kd.bos.form.events.BeforeExportFileEvent(this);
        fireList(p -> p.beforeExportFile(before));
        java.io.File file = java.io.File.createTempFile(getBillFormId() + "_", ".xlsx");
        file.deleteOnExit();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet(getBillFormId());
            org.apache.poi.ss.usermodel.Row header = sheet.createRow(0);
            int col = 0;
            for (kd.bos.list.IListColumn c : columns) {
                if (c.getVisible() != 0) {
                    header.createCell(col++).setCellValue(before.getCustomHeaderMap().getOrDefault(c.getListFieldKey(), String.valueOf(c.getCaption())));
                }
            }
            for (int r = 0; r < rows.size(); r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
                col = 0;
                for (kd.bos.list.IListColumn c : columns) {
                    if (c.getVisible() != 0) {
                        Object v = rows.get(r).containsProperty(c.getListFieldKey()) ? rows.get(r).get(c.getListFieldKey()) : null;
                        row.createCell(col++).setCellValue(v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v == null ? "" : v.toString());
                    }
                }
            }
            book.write(out);
        }
        kd.bos.form.events.ExportFileEvent after = new kd.bos.form.events.ExportFileEvent(this);
        after.getCustomHeaderMap().putAll(before.getCustomHeaderMap());
        after.setFile(file);
        fireList(p -> p.afterExportFile(after));
        say("导出: " + file.getName());
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(file)) {
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(row.getCell(c) == null ? "" : row.getCell(c).toString());
                }
                say("导出[" + row.getRowNum() + "] " + String.join(" | ", cells));
            }
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new java.io.IOException(e);
        }
    }

    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    private void fireList(java.util.function.Consumer<IListPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        }
    }

    public void refresh() {
        rows = query();
        say(label() + ": " + rows.size() + " 行");
        for (int i = 0; i < rows.size(); i++) {
            say("[" + i + "] " + rows.get(i));
        }
    }

    /** The list's rows as they are in the store now (filters, provider, beforePackageData). */
    private DynamicObjectCollection query() {
        List<QFilter> filters = new ArrayList<>(listParameter().getListFilterParameter().getQFilters());
        kd.bos.entity.MainEntityType type = Store.type(getBillFormId());
        if (listParameter().isShowUsed() && type.getProperty("enable") != null) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        if (listParameter().isShowApproved() && type.getProperty("status") != null
                && standin.Entities.operations(getBillFormId()).stream().anyMatch(op -> "audit".equals(op[1]))) {
            filters.add(new QFilter("status", "=", "C"));
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        e.setOrderBy(orderBy != null ? orderBy : listParameter().getListFilterParameter().getOrderBy());
        fireList(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        kd.bos.list.BillList grid = getControl("billlistap");
        all.addAll(grid.getQueryFilterParameter().getQFilters());
        all.addAll(grid.getClientQueryFilterParameter().getQFilters());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityType(Store.type(getBillFormId()));
        provider.setQFilters(all);
        provider.setOrderByExpr(e.getOrderBy());
        DynamicObjectCollection found = provider.getData(0, -1);
        BeforePackageDataEvent pack = new BeforePackageDataEvent(this, found);
        fireList(p -> p.beforePackageData(pack));
        return found;
    }

    /** Shows the list anew, with the rows as they are in the store now. */
    @Override
    public void updateView() {
        refresh();
    }

    public void refreshWithSelected() {
        refresh();
    }

    /** The tree of groups beside a tree list. */
    public TreeListView getTreeListView() {
        if (treeListView == null) {
            treeListView = new TreeListView(this);
        }
        return treeListView;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The user picked these rows of the list. */
    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            pick(i);
        }
        say("选中: " + selected);
        ((BillList) getControl("billlistap")).selectRowsChanged();
    }

    private void pick(int i) {
        DynamicObject row = rows.get(i);
        ListSelectedRow r = new ListSelectedRow(row.getPkValue());
        r.setRowKey(i);
        if (row.containsProperty("number")) {
            r.setNumber(row.getString("number"));
        }
        if (row.containsProperty("name")) {
            r.setName(row.getString("name"));
        }
        selected.add(r);
    }

    /** The user clicked the hyperlink of a cell; unless a plug-in cancels, the row's bill opens. */
    public void hyperlink(String fieldName, int row) {
        select(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new kd.bos.form.events.BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, row, getCurrentSelectedRowInfo()));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(rows.get(row).getPkValue(), OperationStatus.EDIT);
        }
    }

    /** Opens a bill of the list (a new one when pk is null); list plug-ins hear beforeShowBill first. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(status);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        fireList(p -> p.beforeShowBill(e));
        showForm(bill);
    }

    /** In a lookup list, OK returns the picked rows to the parent and closes. */
    public boolean returnSelected() {
        if (!listParameter().isLookUp()) {
            return false;
        }
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(selected);
        returnDataToParent(picked);
        close();
        return true;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow r = getCurrentSelectedRowInfo();
        return r == null ? null : r.getPrimaryKeyValue();
    }

    public void clearSelection() {
        selected.clear();
    }
}
