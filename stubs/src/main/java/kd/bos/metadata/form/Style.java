// Host platform stand-in: a style in control metadata: margin and padding.
package kd.bos.metadata.form;

public class Style {
    private Margin margin;
    private Padding padding;

    public Margin getMargin() { return margin; }
    public void setMargin(Margin margin) { this.margin = margin; }
    public Padding getPadding() { return padding; }
    public void setPadding(Padding padding) { this.padding = padding; }
}
