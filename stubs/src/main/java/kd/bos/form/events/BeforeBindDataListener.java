// Host platform stand-in: hears a control being bound to the form's data.
package kd.bos.form.events;

public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent e);
}
