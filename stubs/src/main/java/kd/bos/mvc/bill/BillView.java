// Host platform stand-in: an open bill: its model is the entity of its form id; opened with a
// primary key it loads that data (afterLoadData) instead of creating new data.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    @Override
    protected void createData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null || "".equals(pk) || "0".equals(String.valueOf(pk))) {
            super.createData();
            return;
        }
        model.load(pk);
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        EventObject e = new EventObject(this);
        fire(p -> p.afterLoadData(e));
    }
}
