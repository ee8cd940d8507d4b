// Host platform stand-in: a long integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        this(null);
    }

    public LongProp(String name) {
        super(name, long.class, 0L);
    }
}
