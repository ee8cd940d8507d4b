// Host platform stand-in: a basedata field, referring to a row of another entity (baseEntityId).
// Setting an id (or its text) loads the referred row from the store.
package kd.bos.entity.property;

import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {
    /** Loads a referred row by type and id; the store sets it. */
    public static BiFunction<DynamicObjectType, Object, DynamicObject> loader;
    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId, DynamicObjectType refType) {
        super(name, refType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object id = value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value;
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            id = Long.valueOf((String) id);
        }
        if (id instanceof Long && (Long) id == 0L || "".equals(id)) {
            return null;
        }
        DynamicObject ref = loader == null ? null : loader.apply(getDynamicComplexPropertyType(), id);
        if (ref == null) {
            ref = new DynamicObject(getDynamicComplexPropertyType());
            ref.setPkValue(id);
        }
        return ref;
    }
}
