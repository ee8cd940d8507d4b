// Host platform stand-in: the operation's work is about to be done.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationArgs {
    private static final long serialVersionUID = 1L;

    public BeginOperationTransactionArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }
}
