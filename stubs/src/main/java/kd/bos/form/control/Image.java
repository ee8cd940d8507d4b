// Host platform stand-in: an image control.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        shown("url", url);
    }
}
