// Host platform stand-in: the user removed items from a selected list (param: the item's id, null
// when all were removed).
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object param;

    public F7SelectedListRemoveEvent(Object source) {
        this(source, null);
    }

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}
