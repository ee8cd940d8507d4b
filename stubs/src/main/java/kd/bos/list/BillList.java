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
}
