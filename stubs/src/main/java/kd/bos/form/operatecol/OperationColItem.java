// Host platform stand-in: an item (an operation link) of a grid's operation column.
package kd.bos.form.operatecol;

public class OperationColItem {
    private String operationKey;
    private boolean visible = true;

    public String getOperationKey() {
        return operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
