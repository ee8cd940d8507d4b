// Host platform stand-in: a button of a card sent in an embedded chat: a built-in kind (OK applies
// the answer, COPY copies it) or an action id sent back as a custom event.
package kd.bos.gptas.api.embedctrl.dto.card;

public class ButtonItem {
    public enum ButtonType {
        OK, COPY
    }

    public enum Type {
        PRIMARY, GHOST
    }

    private ButtonType buttonType;
    private Type type = Type.PRIMARY;
    private String label;
    private String actionId;

    public ButtonItem() {
    }

    public ButtonItem(ButtonType buttonType) {
        this.buttonType = buttonType;
        this.actionId = buttonType == ButtonType.OK ? "doOk" : "doCopy";
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
}
