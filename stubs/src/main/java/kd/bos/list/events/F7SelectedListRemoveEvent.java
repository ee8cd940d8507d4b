// Host platform stand-in: the user removed items from a selected list.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public F7SelectedListRemoveEvent(Object source) {
        super(source);
    }
}
