// Host platform stand-in: an operation is about to run; its source is the FormOperate.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(FormOperate source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
