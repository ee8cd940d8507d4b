/*
 * Opens a form by id in the chosen show type; unlike ShowBillAction it sets no primary key and no
 * status.
 */
package kd.ai.gai.plugin.card.action;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开表单。
 */
public class ShowFormAction implements NavigationAction {
    private final String formId;
    private final ShowType showType;

    public ShowFormAction(String formId, ShowType showType) {
        this.formId = formId;
        this.showType = showType;
    }

    @Override
    public void operate(IFormView view) {
        // A new parameter object is built on every call, so repeated clicks do not share open
        // state.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);
        view.showForm(fsp);
    }
}
