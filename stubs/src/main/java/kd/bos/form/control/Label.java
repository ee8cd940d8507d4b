// Host platform stand-in: a control showing a text.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        shown("text", text);
    }

    public String getText() {
        return text;
    }
}
