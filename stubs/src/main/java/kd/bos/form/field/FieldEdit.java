// Host platform stand-in: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return getKey();
    }

    public void setVisible(String key, boolean visible) {
        getView().setVisible(visible, key);
    }

    public void setFocus(boolean focus) {
        shown("focus", focus);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        shown("caption", caption);
    }
}
