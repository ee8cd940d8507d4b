// Host platform stand-in: runs an operation (with its operation plug-ins) on data entities, or on the stored ones of the primary keys.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entity, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        DynamicObject[] data = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            data[i] = Store.load(Store.type(entity), pks[i]);
        }
        return Operations.execute(operationKey, entity, data, option);
    }
}
