// Host platform stand-in: marks a form plug-in that handles the closing of the forms it shows.
package kd.bos.form;

public interface ICloseCallBack {
    default void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
    }
}
