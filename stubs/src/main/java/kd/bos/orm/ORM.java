// Host platform stand-in: the ORM's id generator.
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public long genLongId(DynamicObjectType type) {
        return Store.nextId();
    }
}
