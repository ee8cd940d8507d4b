// Host platform stand-in: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        this(null);
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class, java.math.BigDecimal.ZERO);
    }
}
