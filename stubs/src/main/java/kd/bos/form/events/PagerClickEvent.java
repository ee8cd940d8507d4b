// Host platform stand-in: the pager of a list was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public PagerClickEvent(Object source) {
        super(source);
    }
}
