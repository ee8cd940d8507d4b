// Host platform stand-in: a listener of a list switching its view.
package kd.bos.form.control.events;

public interface ActiveViewListener {
    void activeView(ActiveViewEvent e);
}
