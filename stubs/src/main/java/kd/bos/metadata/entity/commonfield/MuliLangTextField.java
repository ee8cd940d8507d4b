// Host platform stand-in: a multilingual text field (its texts live in the "_L" table; GL: also in
// the main table).
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field<String> {
    private boolean gl;

    public boolean isGL() {
        return gl;
    }
}
