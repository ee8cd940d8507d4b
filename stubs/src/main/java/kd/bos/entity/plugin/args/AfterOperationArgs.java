// Host platform stand-in: the operation finished.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationArgs {
    private static final long serialVersionUID = 1L;

    public AfterOperationArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }
}
