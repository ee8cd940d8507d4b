// Host platform stand-in: a padding in control metadata.
package kd.bos.metadata.form;

public class Padding {
    private String top;
    private String right;
    private String left;

    public String getTop() { return top; }
    public void setTop(String top) { this.top = top; }
    public String getRight() { return right; }
    public void setRight(String right) { this.right = right; }
    public String getLeft() { return left; }
    public void setLeft(String left) { this.left = left; }
}
