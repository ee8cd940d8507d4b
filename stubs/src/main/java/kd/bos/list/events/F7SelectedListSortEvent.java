// Host platform stand-in: the user reordered a selected list.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListSortEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public F7SelectedListSortEvent(Object source) {
        super(source);
    }
}
