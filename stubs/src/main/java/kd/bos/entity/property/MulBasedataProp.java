// Host platform stand-in: a multi-select basedata field: rows holding "fbasedataid" (the referred row).
package kd.bos.entity.property;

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
}
