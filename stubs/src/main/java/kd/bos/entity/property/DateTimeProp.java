// Host platform stand-in: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        this(null);
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class, null);
    }
}
