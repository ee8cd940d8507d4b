/*
 * Builds stable page ids for bills and opens a new bill form from a page that is looked up in the
 * current session.
 */
package kd.ai.gai.core.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;

/**
 * 打开单据的工具。
 */
public class ShowFormUtil {
    /**
     * 单据页面的 id：同一主页面中同一单据的同一数据总是同一个页面。
     */
    public static String getBillPageId(IFormView mainView, String formId, String pkId) {
        // For main page "p1", form "bill" and pk "100" the id is "p1_bill_100".
        return mainView.getPageId() + "_" + formId + "_" + pkId;
    }

    /**
     * 在页面 pageId 上新建参数 gaiParams 中 billFormId 的单据，其余参数作为自定义参数 "gaiParams" 传给它。
     */
    public static void showBillForm(String pageId, String rootPageId, Map<String, Object> gaiParams, ShowType showType) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        BillShowParameter parameter = new BillShowParameter();
        // gaiParams must carry billFormId as a String; the whole map, billFormId included, is also
        // passed on as the custom parameter.
        parameter.setFormId((String) gaiParams.get("billFormId"));
        parameter.setRootPageId(rootPageId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParam("gaiParams", gaiParams);
        view.showForm(parameter);
    }
}
