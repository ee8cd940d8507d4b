// Host platform stand-in: a big integer field.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp() {
        this(null);
    }

    public BigIntProp(String name) {
        super(name, Long.class, 0L);
    }
}
