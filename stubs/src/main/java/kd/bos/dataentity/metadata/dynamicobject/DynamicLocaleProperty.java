// Host platform stand-in: a property holding a multilingual text (one value a language).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicLocaleProperty extends DynamicSimpleProperty {
    public DynamicLocaleProperty() {
        setPropertyType(ILocaleString.class);
    }

    public DynamicLocaleProperty(String name) {
        super(name, ILocaleString.class, null);
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            v.putAll((Map<String, String>) value);
        } else {
            v.setLocaleValue(value.toString());
        }
        return v;
    }

    public static LocaleString copyOf(ILocaleString s) {
        LocaleString copy = new LocaleString();
        copy.putAll(s);
        return copy;
    }
}
