// Host platform stand-in: a picture field (the picture's address as text). Unlike a text field it
// has no default: cleared, it holds null.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        this(null);
    }

    public PictureProp(String name) {
        super(name, String.class, null);
    }
}
