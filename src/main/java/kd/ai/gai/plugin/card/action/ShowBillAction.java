/*
 * Opens a bill form on the given view in the configured show type, either as a new bill or as an
 * existing bill in a given status.
 */
package kd.ai.gai.plugin.card.action;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开单据：不给主键时新增，否则按给定状态打开该单据。
 */
public class ShowBillAction implements NavigationAction {
    private final String formId;
    private final ShowType showType;
    private Object pkId;
    /**
     * Stays ADDNEW when the two-argument constructor is used, which leaves pkId null.
     */
    private OperationStatus status = OperationStatus.ADDNEW;

    public ShowBillAction(String formId, ShowType showType) {
        this.formId = formId;
        this.showType = showType;
    }

    public ShowBillAction(String formId, ShowType showType, Object pkId, OperationStatus status) {
        this(formId, showType);
        this.pkId = pkId;
        this.status = status;
    }

    @Override
    public void operate(IFormView view) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(formId);
        // pkId and status are always sent together, so a caller of the four-argument constructor
        // chooses both.
        bsp.setPkId(pkId);
        bsp.setStatus(status);
        bsp.getOpenStyle().setShowType(showType);
        view.showForm(bsp);
    }
}
