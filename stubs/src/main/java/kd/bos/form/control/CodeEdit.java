// Host platform stand-in: a code editor holding a text.
package kd.bos.form.control;

import standin.Input;

public class CodeEdit extends Control implements Input {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        shown("text", text);
    }

    public void input(Object value) {
        text = value == null ? null : value.toString();
    }
}
