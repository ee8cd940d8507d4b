// Host platform stand-in: an item of a list box was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ListboxEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListboxEvent(Object source) {
        super(source);
    }
}
