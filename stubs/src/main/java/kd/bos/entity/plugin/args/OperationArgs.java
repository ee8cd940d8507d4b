// Host platform stand-in: the data entities and key of an operation, handed to its plug-ins.
package kd.bos.entity.plugin.args;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public OperationArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source);
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
