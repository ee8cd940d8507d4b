// Host platform stand-in: stores business objects (no operation plug-ins run).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Store.save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        Store.save(objects);
    }

    public static void update(DynamicObject object) {
        Store.save(object);
    }
}
