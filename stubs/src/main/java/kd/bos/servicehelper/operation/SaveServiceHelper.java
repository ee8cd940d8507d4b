// Host platform stand-in: stores business objects (no operation plug-ins run). An update of a new
// object that carries the primary key of a stored one writes only the fields set on it.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Store.save(objects);
        return objects;
    }

    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] objects, boolean ignoreValidate) {
        for (Object o : objects) {
            Store.save((DynamicObject) o);
        }
        return objects;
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
