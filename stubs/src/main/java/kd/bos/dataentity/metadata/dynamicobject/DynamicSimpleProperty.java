// Host platform stand-in: a property holding a plain value (text, number, date, boolean).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicSimpleProperty extends DynamicProperty {
    private Object defaultValue;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object convert(Object value) {
        return convertTo(getPropertyType(), value);
    }

    /** Plain conversions between the value classes the store and the forms use. */
    public static Object convertTo(Class<?> type, Object value) {
        if (value == null || type == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String s = value.toString().trim();
        if (type == String.class) {
            return value.toString();
        }
        if (s.isEmpty()) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(s).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(s).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(s);
        }
        if (type == Boolean.class || type == boolean.class) {
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        if (type == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
            for (String p : patterns) {
                try {
                    return new SimpleDateFormat(p).parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
            throw new IllegalArgumentException("not a date: " + s);
        }
        return value;
    }
}
