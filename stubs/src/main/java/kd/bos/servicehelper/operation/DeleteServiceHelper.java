// Host platform stand-in: deletes business objects from the store (delete runs no operation plug-ins,
// deleteOperate runs the delete operation).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type, pks);
    }

    /** Runs the delete operation (with its operation plug-ins) on the objects of the primary keys. */
    public OperationResult deleteOperate(String entity, Object[] pks, OperateOption option) {
        java.util.List<DynamicObject> data = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(Store.type(entity), pk);
            if (obj != null) {
                data.add(obj);
            }
        }
        return standin.Operations.execute("delete", entity, data.toArray(new DynamicObject[0]), option);
    }
}
