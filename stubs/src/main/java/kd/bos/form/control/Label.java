// Host platform stand-in: a control showing a text; it takes click listeners.
package kd.bos.form.control;

public class Label extends Control implements kd.bos.form.control.events.ISuportClick {
    private String text;

    public void setText(String text) {
        this.text = text;
        shown("text", text);
    }

    public String getText() {
        return text;
    }
}
