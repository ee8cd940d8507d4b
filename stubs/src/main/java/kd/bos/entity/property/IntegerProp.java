// Host platform stand-in: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        this(null);
    }

    public IntegerProp(String name) {
        super(name, Integer.class, 0);
    }
}
