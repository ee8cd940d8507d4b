// Host platform stand-in: the tree part of a tree list.
package kd.bos.mvc.list;

public class TreeListView {
    private final TreeListModel treeModel;

    public TreeListView(ListView view) {
        this.treeModel = new TreeListModel(view);
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }
}
