// Host platform stand-in: a hyperlink in an entry row was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class EntryHyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public EntryHyperLinkClickEvent(Object source) {
        super(source);
    }
}
