// Host platform stand-in: a control that takes click listeners.
package kd.bos.form.control.events;

public interface ISuportClick {
    void addClickListener(ClickListener listener);
}
