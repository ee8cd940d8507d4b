// Host platform stand-in: the model of a tree list's group tree: the current node (the focused
// node of the "treeview" control), the query parameters and the filters of the tree.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;

public class TreeListModel {
    private final ListView view;
    private final Map<String, Object> queryParas = new HashMap<>();
    private final List<QFilter> treeFilter = new ArrayList<>();

    public TreeListModel(ListView view) {
        this.view = view;
    }

    public Object getCurrentNodeId() {
        return ((TreeView) view.getControl("treeview")).getTreeState().getFocusNodeId();
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
