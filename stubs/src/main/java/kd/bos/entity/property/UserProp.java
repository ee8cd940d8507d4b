// Host platform stand-in: a user field (basedata bos_user).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class UserProp extends BasedataProp {
    public UserProp() {
    }

    public UserProp(String name, String baseEntityId, DynamicObjectType refType) {
        super(name, baseEntityId, refType);
    }
}
