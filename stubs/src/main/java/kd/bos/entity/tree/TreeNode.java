// Host platform stand-in: a node of a tree view: parent id, id, text, color, data and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isParent;
    private String color;
    private Object data;
    private boolean isOpened;
    private String icon;
    private boolean disabled;
    private int labelShowType;
    private List<TreeNodeLabel> labelPara;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isParent = isParent;
    }

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, false);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public String getText() {
        return text;
    }

    public void setExpend(boolean isExpend) {
        this.isOpened = isExpend;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setLabelShowType(int labelShowType) {
        this.labelShowType = labelShowType;
    }

    /** The labels shown beside the text (e.g. a parameter's type). */
    public void setLabelPara(List<TreeNodeLabel> labelPara) {
        this.labelPara = labelPara;
    }

    @Override
    public String toString() {
        StringBuilder labels = new StringBuilder();
        if (labelPara != null) {
            for (TreeNodeLabel label : labelPara) {
                labels.append(' ').append(label.getLabel());
            }
        }
        return text + labels + (disabled ? "(不可选)" : "") + (children.isEmpty() ? "" : children.toString());
    }
}
