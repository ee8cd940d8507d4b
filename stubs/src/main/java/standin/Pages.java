// Host stand-in: the open pages of the one user session: opening a form (its kind from its show
// parameter and the registry), the page the user is on (the last opened and still open), the
// confirmation waiting for an answer and the client callbacks asked for. The custom parameters
// travel to the opened page as JSON, as the host's do (a list arrives as a JSONArray).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Pages {
    private static final Map<String, FormView> OPEN = new LinkedHashMap<>();
    private static final List<Object[]> CALLBACKS = new ArrayList<>();
    private static FormView confirming;
    private static int counter;

    private Pages() {
    }

    public static synchronized void reset() {
        OPEN.clear();
        CALLBACKS.clear();
        confirming = null;
        counter = 0;
    }

    public static FormView open(FormShowParameter p, FormView parent) {
        if (p.getPageId() == null) {
            // Page ids here are page1, page2 and so on, counted from reset; the platform makes
            // them unique random strings.
            p.setPageId("page" + (++counter));
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormId());
            if (p.getRootPageId() == null) {
                p.setRootPageId(parent.getFormShowParameter().getRootPageId());
            }
        } else if (p.getRootPageId() == null) {
            p.setRootPageId(p.getPageId());
        }
        p.setCustomParams(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
        FormView v = p instanceof ListShowParameter ? new ListView()
                : p instanceof BillShowParameter || Registry.isBill(p.getFormId()) ? new BillView() : new FormView();
        v.init(p, parent);
        OPEN.put(p.getPageId(), v);
        Map<String, Object> params = new TreeMap<>(p.getCustomParams());
        Screen.say("  打开 " + v.label() + " [" + p.getPageId() + "] " + p.getOpenStyle().getShowType() + " " + p.getStatus()
                + (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null ? " pk=" + ((BillShowParameter) p).getPkId() : "")
                + (params.isEmpty() ? "" : " " + JSON.toJSONString(params)));
        if (!v.open()) {
            OPEN.remove(p.getPageId());
            Screen.say("  未打开 " + v.label());
        }
        return v;
    }

    public static FormView get(String pageId) {
        return OPEN.get(pageId);
    }

    /** The page the user is on: the last one opened that is still open. */
    public static FormView current() {
        FormView last = null;
        for (FormView v : OPEN.values()) {
            last = v;
        }
        return last;
    }

    /** Brings the last open page of a form to the front. */
    public static FormView focus(String formId) {
        FormView found = null;
        for (FormView v : OPEN.values()) {
            if (formId.equals(v.getFormId()) || formId.equals(v.getEntityId())) {
                found = v;
            }
        }
        if (found != null) {
            OPEN.remove(found.getPageId());
            OPEN.put(found.getPageId(), found);
        }
        return found;
    }

    /** The open forms shown by a form. */
    public static List<FormView> children(FormView parent) {
        List<FormView> list = new ArrayList<>();
        for (FormView v : OPEN.values()) {
            if (parent.getPageId().equals(v.getFormShowParameter().getParentPageId())) {
                list.add(v);
            }
        }
        return list;
    }

    /** The end of a request: every open form's plug-ins hear destory; the form drops what belonged to the request. */
    public static void endRequest() {
        for (FormView v : new ArrayList<>(OPEN.values())) {
            v.fire(p -> p.destory());
            v.endRequest();
        }
    }

    public static void closed(FormView v) {
        OPEN.remove(v.getPageId());
    }

    public static void confirming(FormView v) {
        confirming = v;
    }

    public static FormView confirming() {
        return confirming;
    }

    public static void clientCallBack(FormView v, String name) {
        CALLBACKS.add(new Object[]{v, name});
    }

    /** The client callbacks asked for so far, each handed out once. */
    public static List<Object[]> takeClientCallBacks() {
        List<Object[]> list = new ArrayList<>(CALLBACKS);
        CALLBACKS.clear();
        return list;
    }
}
