// Host platform stand-in: a field of an entity that holds a plain value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private boolean mustInput;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
