// Host platform stand-in: an operation is about to run its work; a plug-in may cancel it.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
