// Host platform stand-in: a drop-down field; its value is the chosen item's value (an enum's name).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name);
    }

    /** An enum set as the value stands for its item: the value is its name. */
    @Override
    public Object convert(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : super.convert(value);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
