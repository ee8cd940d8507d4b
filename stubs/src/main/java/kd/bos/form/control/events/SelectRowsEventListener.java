// Host platform stand-in: hears the rows ticked in an entry grid change.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent e) {
    }
}
