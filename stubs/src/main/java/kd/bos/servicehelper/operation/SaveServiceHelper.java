// Host platform stand-in: stores business objects (save and update run no operation plug-ins;
// saveOperate runs the save operation). An update of a new object that carries the primary key of
// a stored one writes only the fields set on it.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Store.save(objects);
        return objects;
    }

    /**
     * Unlike the platform's save, the type and ignoreValidate arguments are not used here: each
     * object is stored by its own type.
     */
    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] objects, boolean ignoreValidate) {
        for (Object o : objects) {
            Store.save((DynamicObject) o);
        }
        return objects;
    }

    /** Runs the entity's save operation (its operation plug-ins and validators) on the objects. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return saveOperate("save", entity, objects, option);
    }

    public static OperationResult saveOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        return Operations.execute(opKey, entity, objects, option);
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            update(o);
        }
    }

    public static void update(DynamicObject object) {
        DynamicObject stored = object.isFromDatabase() ? null : Store.load(object.getDynamicObjectType(), object.getPkValue());
        if (stored != null) {
            for (IDataEntityProperty p : object.getDynamicObjectType().getProperties()) {
                Object v = object.get(p);
                if (p instanceof DynamicSimpleProperty && v != null && !v.equals(((DynamicSimpleProperty) p).getDefaultValue())) {
                    stored.set(p, v);
                }
            }
            object = stored;
        }
        Store.save(object);
    }
}
