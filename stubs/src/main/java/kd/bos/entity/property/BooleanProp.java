// Host platform stand-in: a checkbox field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        this(null);
    }

    public BooleanProp(String name) {
        super(name, Boolean.class, Boolean.FALSE);
    }
}
