// Host platform stand-in: a list row was (double) clicked; a plug-in may cancel what follows.
package kd.bos.list.events;

import kd.bos.form.events.CancelEventArgs;

public class ListRowClickEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;

    public ListRowClickEvent(Object source) {
        super(source);
    }
}
