// Host platform stand-in: a multi-select basedata field: rows holding "fbasedataid" (the referred row);
// setting ids makes those rows.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, String baseEntityId, DynamicObjectType itemType) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
        setPropertyType(MulBasedataDynamicObjectCollection.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** An array or collection of referred ids becomes the rows referring to them. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection || !(value instanceof Object[] || value instanceof Collection)) {
            return value;
        }
        DynamicObjectType item = getDynamicCollectionItemPropertyType();
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(item, null);
        for (Object id : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
            DynamicObject row = new DynamicObject(item);
            row.set("fbasedataid", id);
            rows.add(row);
        }
        return rows;
    }
}
