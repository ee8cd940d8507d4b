// Host platform stand-in: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin, kd.bos.list.events.ListRowClickListener {
    public void entryHyperLinkClick(EntryHyperLinkClickEvent e) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((ListView) getView()).getFocusRowPkId();
    }
}
