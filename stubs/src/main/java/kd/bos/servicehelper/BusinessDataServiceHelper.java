// Host platform stand-in: loads whole business objects (with entries and referred basedata) from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }

    public static DynamicObject newDynamicObject(String entity, boolean setDefault, String sourceKey) {
        return newDynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(Store.type(entity), pk);
    }

    /**
     * The fields argument is ignored: this stub loads every property, unlike the host, which loads
     * only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> list = Store.load(entity, filters, null, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /**
     * Reads the store directly, because this stub keeps no cache, unlike the host's cached read.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /**
     * The fields argument is ignored here as well, so every property is loaded.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.load(entity, filters, orderBy, 0, -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Store.load(entity, filters, orderBy, 0, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return Store.load(entity, filters, orderBy, pageIndex * pageSize, pageSize).toArray(new DynamicObject[0]);
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        for (Object obj : objects) {
            Store.save((DynamicObject) obj);
        }
        return objects;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(type, pk);
            if (obj != null) {
                map.put(obj.getPkValue(), obj);
            }
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(pks, Store.type(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.load(entity, filters, orderBy, 0, -1)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
