// Host platform stand-in: an embedded page (iframe) showing the address it is given.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        shown("src", src);
    }
}
