// Host platform stand-in: runs an operation (with its operation plug-ins) on data entities, or on the stored ones of the primary keys
// (keys of no stored object are left out).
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
        java.util.List<DynamicObject> data = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(Store.type(entity), pk);
            if (obj != null) {
                data.add(obj);
            }
        }
        return Operations.execute(operationKey, entity, data.toArray(new DynamicObject[0]), option);
    }
}
