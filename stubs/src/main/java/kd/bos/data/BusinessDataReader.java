// Host platform stand-in: reads business data (through the data cache) from the store.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, kd.bos.orm.query.QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }
}
