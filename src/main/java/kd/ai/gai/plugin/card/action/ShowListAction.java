/*
 * Keeps one ListShowParameter, set up in the constructor with the bill form id, the list form id
 * and the open style's show type, and shows it on whichever view operate receives;
 * getListShowParameter returns that same object, so changes made through it before operate are
 * what gets shown.
 */
package kd.ai.gai.plugin.card.action;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 打开某个实体的列表（如 F7 选择列表）。
 */
public class ShowListAction implements NavigationAction {
    private final ListShowParameter listShowParameter = new ListShowParameter();

    public ShowListAction(String billFormId, String listFormId, ShowType showType) {
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.setFormId(listFormId);
        listShowParameter.getOpenStyle().setShowType(showType);
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    @Override
    public void operate(IFormView view) {
        view.showForm(listShowParameter);
    }
}
