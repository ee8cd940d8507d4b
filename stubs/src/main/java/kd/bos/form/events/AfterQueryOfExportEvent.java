// Host platform stand-in: a list's rows were read for an export.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterQueryOfExportEvent(Object source) {
        super(source);
    }
}
