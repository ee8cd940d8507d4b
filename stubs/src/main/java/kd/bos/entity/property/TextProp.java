// Host platform stand-in: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, String.class, "");
    }
}
