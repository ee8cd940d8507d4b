// Host platform stand-in: the rows of data entities by the entity (main or entry) they belong to.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> map = new HashMap<>();

    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        for (EntityType t : type.getAllEntities().values()) {
            map.putIfAbsent(t.getName(), new ArrayList<>());
        }
        for (DynamicObject obj : dataEntities) {
            add(obj);
        }
    }

    private void add(DynamicObject row) {
        List<ExtendedDataEntity> rows = map.computeIfAbsent(row.getDynamicObjectType().getName(), k -> new ArrayList<>());
        rows.add(new ExtendedDataEntity(row, rows.size()));
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject child : (DynamicObjectCollection) row.get(p)) {
                    add(child);
                }
            }
        }
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return map;
    }
}
