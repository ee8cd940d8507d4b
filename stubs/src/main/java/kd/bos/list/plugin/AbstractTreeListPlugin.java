// Host platform stand-in: the base of tree list plug-ins: the tree of groups beside the list.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeListView().getTreeModel();
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
