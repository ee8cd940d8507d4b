/*
 * Opens a form in a new main tab at most once for each combination of form, record and parent
 * view.
 */
package kd.ai.gai.plugin.utils;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 页面弹出工具
 */
public class PopAppUtils {

    /**
     * 同一数据只打开一个页面：页面号由表单与主键组成，已打开时不再打开
     */
    public static void showFormOnlyOnce(IFormView view, String formId, String caption, Map<String, Object> customParams, Object pkId) {
        // The parent's page id is part of the key, so form gai_x with pk 5 opened from parent P
        // becomes gai_x_5_P. Opening it from another parent view creates a separate tab.
        String pageId = formId + "_" + pkId + "_" + view.getPageId();
        // A page that is already open is left as it is; nothing is shown and no error is raised.
        if (view.getView(pageId) != null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPageId(pageId);
        parameter.setCaption(caption);
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
