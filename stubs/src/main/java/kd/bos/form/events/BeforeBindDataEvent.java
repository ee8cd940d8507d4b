// Host platform stand-in: a control is about to be bound to the form's data.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
