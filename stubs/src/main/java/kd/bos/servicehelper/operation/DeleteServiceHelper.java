// Host platform stand-in: deletes business objects from the store (no operation plug-ins run).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type, pks);
    }
}
