// Host platform stand-in: a control showing HTML content.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        shown("html", content);
    }

    public String getConent() {
        return content;
    }
}
