// Host platform stand-in: rows of an entry were moved up or down.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterMoveEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterMoveEntryEventArgs(Object source) {
        super(source);
    }
}
