// Host platform stand-in: a tree view: its nodes, the focused node, and the listeners of node clicks
// and child queries.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        shown("nodes", nodes);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        shown("nodes", nodes);
    }

    public void setRootVisible(boolean visible) {
        shown("rootVisible", visible);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        shown("focus", node.getId());
    }

    /** The form shows the tree with the nodes' children added so far (so does expanding or updating nodes). */
    @Override
    public void bindData() {
        shown("nodes", nodes);
    }

    public void expand(String nodeId) {
        shown("nodes", nodes);
        shown("expand", nodeId);
    }

    /** Shows nodes anew with their new text (and color). */
    public void updateNodes(List<TreeNode> updates) {
        List<String> texts = new ArrayList<>();
        for (TreeNode node : updates) {
            texts.add(node.getId() + ":" + node.getText());
        }
        shown("nodes", nodes);
        shown("updated", texts);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The user clicked a node. */
    public void nodeClick(String nodeId) {
        treeState.focusNodeId = nodeId;
        shown("focus", nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** What the client holds of the tree: the focused node. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
