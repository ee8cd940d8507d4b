// Host platform stand-in: what list to open: the entity (billFormId), filters, lookup and multi-select.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showApproved;
    private List<Object> selectedRows = new ArrayList<>();
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    private boolean showUsed;

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] rows) {
        selectedRows = new ArrayList<>(java.util.Arrays.asList(rows));
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** The list's configuration: its caption and the list plug-ins of its entity from the registry. */
    @Override
    public kd.bos.form.FormConfig getFormConfig() {
        return new kd.bos.form.FormConfig(getCaption() != null ? getCaption() : billFormId, standin.Registry.listPlugins(billFormId));
    }

    public void setListSelectedRowCollection(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        selectedRows.clear();
        for (kd.bos.entity.datamodel.ListSelectedRow row : rows) {
            selectedRows.add(row.getPrimaryKeyValue());
        }
    }
}
