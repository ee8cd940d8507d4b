// Host platform stand-in: the operation's work is done.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationArgs {
    private static final long serialVersionUID = 1L;

    public EndOperationTransactionArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }
}
