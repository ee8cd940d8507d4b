// Host platform stand-in: a control is about to be clicked; a listener may cancel.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeClickEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
