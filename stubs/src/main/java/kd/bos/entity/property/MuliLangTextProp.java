// Host platform stand-in: a multilingual text field; its value is an OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class MuliLangTextProp extends TextProp {
    private final DynamicLocaleProperty locale = new DynamicLocaleProperty();

    public MuliLangTextProp() {
        setPropertyType(ILocaleString.class);
    }

    public MuliLangTextProp(String name) {
        super(name);
        setPropertyType(ILocaleString.class);
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object value) {
        return locale.convert(value);
    }
}
