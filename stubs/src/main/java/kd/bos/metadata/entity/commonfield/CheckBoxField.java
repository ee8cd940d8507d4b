// Host platform stand-in: a checkbox field and its show style.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Boolean> {
    private int showStyle;

    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }
}
