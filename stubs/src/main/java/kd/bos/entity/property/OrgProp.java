// Host platform stand-in: an organisation field (basedata bos_org).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrgProp extends BasedataProp {
    public OrgProp() {
    }

    public OrgProp(String name, String baseEntityId, DynamicObjectType refType) {
        super(name, baseEntityId, refType);
    }
}
