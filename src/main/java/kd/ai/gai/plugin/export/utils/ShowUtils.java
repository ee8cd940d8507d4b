/*
 * Opens forms and lookup lists as modal dialogs on a given view, and passes error and tip messages
 * to that view. Each simple overload folds its close callback and custom parameters into a
 * Consumer and delegates to a Consumer-based method. That method builds the show parameter with
 * fixed defaults, lets the consumer change it, then calls view.showForm. Four fixed StyleCss size
 * presets are provided, and every show method here uses getMaxSize.
 */
package kd.ai.gai.plugin.export.utils;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;

public class ShowUtils {
    public static void showForm(String pageId, String formHead, CloseCallBack callBack, IFormView view) {
        // A null parameter map means no custom parameters are set on the form.
        showForm(pageId, formHead, (Map<String, Object>) null, callBack, view);
    }

    public static void showForm(String pageId, String formHead, Map<String, Object> params, CloseCallBack callBack,
            IFormView view) {
        // A null callback or map is skipped, so the parameter keeps its defaults for that setting.
        showForm(pageId, formHead, view, (parameter) -> {
            if (callBack != null) {
                parameter.setCloseCallBack(callBack);
            }
            if (params != null) {
                parameter.setCustomParams(params);
            }
        });
    }

    public static void showForm(String pageId, String formHead, IFormView view,
            Consumer<FormShowParameter> consumerPara) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(pageId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = getMaxSize();
        parameter.setHasRight(true);
        parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // A null or empty formHead leaves the caption that the form itself defines.
        if (StringUtils.isNotEmpty(formHead)) {
            parameter.setCaption(formHead);
        }
        parameter.setShowTitle(true);

        // The consumer runs after every default is set, so it can override any of them, such as
        // the show type or size. A null consumer shows the form with the defaults only.
        if (consumerPara != null) {
            consumerPara.accept(parameter);
        }
        view.showForm(parameter);
    }

    /**
     * Each preset builds a new StyleCss on every call, so a caller can change the one it gets
     * without affecting other callers. This one is 1240px wide by 826px high.
     */
    public static StyleCss getXLSize() {
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("1240px");
        inlineStyleCss.setHeight("826px");
        return inlineStyleCss;
    }

    public static StyleCss getInContainerSize() {
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("1010px");
        inlineStyleCss.setHeight("692px");
        return inlineStyleCss;
    }

    /**
     * This is the size used by every show method in this class: 1074px wide by 520px high.
     */
    public static StyleCss getMaxSize() {
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("1074px");
        inlineStyleCss.setHeight("520px");
        return inlineStyleCss;
    }

    public static StyleCss getMidSize() {
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("814px");
        inlineStyleCss.setHeight("338px");
        return inlineStyleCss;
    }

    /**
     * Opens the entity in the "bos_treelist" list form, using the same multi-select lookup
     * defaults as showList.
     */
    public static void showTreeList(String entityName, CloseCallBack callBack, IFormView view) {
        showList(entityName, "bos_treelist", callBack, view);
    }

    public static void showList(String entityName, String listFormId, CloseCallBack callBack, IFormView view) {
        showList(entityName, listFormId, view, (parameter) -> {
            if (callBack != null) {
                parameter.setCloseCallBack(callBack);
            }
        });
    }

    /**
     * Returns the page id read from the parameter after view.showForm, so the caller can find the
     * opened list page later.
     */
    public static String showList(String entityName, String listFormId, IFormView view,
            Consumer<ListShowParameter> consumerPara) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityName);
        parameter.setFormId(listFormId);
        // Opens in lookup mode with multi-select on and the title hidden. The consumer may change
        // any of these.
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = getMaxSize();
        parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        parameter.setHasRight(true);
        parameter.setMultiSelect(true);
        parameter.setShowTitle(false);
        if (consumerPara != null) {
            consumerPara.accept(parameter);
        }
        view.showForm(parameter);
        return parameter.getPageId();
    }

    /**
     * Same as showList, except it shows the list under a page id the caller supplies and returns
     * nothing.
     */
    public static void showListPage(String pageId, String entityName, String listFormId, IFormView view,
            Consumer<ListShowParameter> consumerPara) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityName);
        parameter.setPageId(pageId);
        parameter.setFormId(listFormId);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = getMaxSize();
        parameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        parameter.setHasRight(true);
        parameter.setMultiSelect(true);
        parameter.setShowTitle(false);
        if (consumerPara != null) {
            consumerPara.accept(parameter);
        }
        view.showForm(parameter);
    }

    /**
     * Error messages go to the error notification; showWarning below uses the tip notification
     * instead.
     */
    public static void showError(String errMsg, IFormView view) {
        view.showErrorNotification(errMsg);
    }

    public static void showWarning(String warnMsg, IFormView view) {
        view.showTipNotification(warnMsg);
    }
}
