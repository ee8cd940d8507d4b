// Host platform stand-in: a control of a form, found by key; it passes clicks to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private String operationKey;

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

    /** A client event of this control (the runner's "event KEY NAME JSON"); false when it has none. */
    public boolean clientEvent(String name, String args) {
        return false;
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
        return !clickListeners.isEmpty() || !itemClickListeners.isEmpty();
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
        // A control without an operation has the empty operation key.
        ItemClickEvent item = new ItemClickEvent(this, key, operationKey == null ? "" : operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(item);
        }
    }

    /** A button, label or panel with item listeners passes its clicks to them as an item click of its key. */
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    /** A field the form's (typed) data does not have, or a control its design hides (registry 'hidden');
     *  a column a plug-in hides at run time (such as the constant value kept beside the value shown) is
     *  still on the form. */
    public boolean isInvisible() {
        if (!(view instanceof kd.bos.mvc.form.FormView)) {
            return false;
        }
        kd.bos.mvc.form.FormView v = (kd.bos.mvc.form.FormView) view;
        return standin.Registry.hiddenControls(v.getFormId()).contains(key) || !v.getModel().getDataEntityType().isOpen()
                && v.getModel().getDataEntityType().findProperty(key) == null;
    }

    /** The view shows the control with the form's data (after afterBindData). */
    public void bindData() {
    }

    /** Shows a change of this control to the user (the runner prints it). */
    /** What the control sends to the page: shown once each time. */
    protected void told(String what, Object value) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).say(((kd.bos.mvc.form.FormView) view).label() + "." + key + "." + what + " = " + standin.Screen.format(value));
        }
    }

    protected void shown(String what, Object value) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).shown(key + "." + what, value);
        }
    }
}
