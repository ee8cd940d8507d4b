// Host platform stand-in: an entity type (a main entity or an entry).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity itself (not its primary key, not its entries), by name. */
    public Map<String, DynamicProperty> getFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p != getPrimaryKey() && !(p instanceof EntryProp)) {
                fields.put(p.getName(), (DynamicProperty) p);
            }
        }
        return fields;
    }
}
