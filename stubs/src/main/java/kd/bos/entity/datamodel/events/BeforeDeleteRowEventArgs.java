// Host platform stand-in: rows of an entry are about to be deleted (a plug-in may cancel it).
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.CancelEventArgs;

public class BeforeDeleteRowEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
