// Host platform stand-in: the user changed the rows ticked in an entry grid (old and new rows).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Integer> oldRows;
    private final List<Integer> newRows;

    public SelectRowsEvent(Object source, List<Integer> oldRows, List<Integer> newRows) {
        super(source);
        this.oldRows = oldRows;
        this.newRows = newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
