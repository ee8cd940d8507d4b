// Host platform stand-in: how a list formats the numbers of its rows.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class NumberFormatProvider {
    private final List<?> fields;
    private final DynamicObjectCollection rows;

    public NumberFormatProvider(List<?> fields, DynamicObjectCollection rows) {
        this.fields = fields;
        this.rows = rows;
    }
}
