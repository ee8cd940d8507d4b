// Host platform stand-in: clones data entities (values and, deeply, their collections).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {
    /**
     * Never read here, so DbIgnore properties are copied too, unlike the platform's CloneUtils,
     * which skips them when this flag is true.
     */
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            Object v = source.get(p);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row));
                }
            } else {
                copy.set(p, v);
            }
        }
        if (clearPrimaryKeyValue) {
            IDataEntityProperty pk = copy.getDynamicObjectType().getPrimaryKey();
            copy.setPkValue(pk instanceof DynamicProperty ? ((DynamicProperty) pk).getDefaultValue() : null);
        }
        return copy;
    }
}
