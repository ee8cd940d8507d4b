// Host platform stand-in: a label shown beside a tree node's text.
package kd.bos.entity.tree;

public class TreeNodeLabel {
    private String label;
    private String color;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
