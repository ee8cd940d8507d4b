// Host platform stand-in: the base of a standard tree list's plug-ins: the tree is initialized when the list opens.
package kd.bos.list.plugin;

import java.util.EventObject;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
    public void initializeTree(EventObject e) {
    }
}
