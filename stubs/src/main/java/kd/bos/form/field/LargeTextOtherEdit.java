// Host platform stand-in: a large text field editor; its text is kept in a tag field.
package kd.bos.form.field;

public class LargeTextOtherEdit extends TextEdit {

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
