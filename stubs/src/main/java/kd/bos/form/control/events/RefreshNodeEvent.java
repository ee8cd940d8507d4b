// Host platform stand-in: a node of a tree list is refreshed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
