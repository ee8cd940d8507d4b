// Host platform stand-in: the model of a tree list's group tree: the current node (the focused
// node of the "treeview" control) and the query parameters of the tree.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.TreeView;

public class TreeListModel {
    private final ListView view;
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(ListView view) {
        this.view = view;
    }

    public Object getCurrentNodeId() {
        return ((TreeView) view.getControl("treeview")).getTreeState().getFocusNodeId();
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
