// Host platform stand-in: a control of a form, found by key; it passes clicks to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The custom style set on the control (metadata "cstyles"), if any. */
    public String getCustomeStyles() {
        Object s = view instanceof kd.bos.mvc.form.FormView ? ((kd.bos.mvc.form.FormView) view).metadata(key).get("cstyles") : null;
        return s == null ? null : s.toString();
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public boolean hasClickListeners() {
        return !clickListeners.isEmpty();
    }

    /** The user clicked this control. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }

    /** The view shows the control with the form's data (after afterBindData). */
    public void bindData() {
    }

    /** Shows a change of this control to the user (the runner prints it). */
    protected void shown(String what, Object value) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).shown(key + "." + what, value);
        }
    }
}
