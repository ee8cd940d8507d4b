// Host platform stand-in: hears a tree view asking for a node's children.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
