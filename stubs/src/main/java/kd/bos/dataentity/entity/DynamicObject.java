// Host platform stand-in: a data entity, values by property name, index or property; dotted paths
// ("user.name") read through referenced entities, and "<basedata>_id" gives a reference's id.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private boolean fromDatabase;
    private transient DataEntityState dataEntityState;

    public DynamicObject() {
        this(new DynamicObjectType());
        type.setOpen(true);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object def = defaultOf(p);
            if (def != null) {
                values.put(p.getName(), def);
            }
        }
    }

    private Object defaultOf(IDataEntityProperty p) {
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            if (DynamicObjectCollection.class != p.getPropertyType()) {
                try {
                    return p.getPropertyType().getConstructor(DynamicObjectType.class, Object.class).newInstance(item, this);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return new DynamicObjectCollection(item, this);
        }
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Changes made until endInit are the data's own, not the user's (the stand-in keeps no change log). */
    public void beginInit() {
    }

    public void endInit() {
    }

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private IDataEntityProperty property(String name, boolean forSet) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && type.isOpen() && forSet) {
            p = type.registerProperty(new DynamicProperty(name, Object.class));
        }
        if (p == null && !type.isOpen()) {
            throw new IllegalArgumentException("属性 " + name + " 不存在于实体 " + type.getName());
        }
        return p;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id") && type.getProperty(name) == null) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object v = get(ref);
                return v == null ? 0L : ((DynamicObject) v).getPkValue();
            }
        }
        IDataEntityProperty p = property(name, false);
        return p == null ? values.get(name) : get(p);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        if (!values.containsKey(property.getName())) {
            Object def = defaultOf(property);
            if (def instanceof DynamicObjectCollection) {
                values.put(property.getName(), def);
            }
            return def;
        }
        return values.get(property.getName());
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && type.getProperty(name) == null) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                set(ref, value);
                return;
            }
        }
        set(property(name, true), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        Object v = property instanceof DynamicProperty ? ((DynamicProperty) property).convert(value) : value;
        if (v instanceof DynamicObjectCollection && property instanceof DynamicCollectionProperty) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        values.put(property.getName(), v);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        if (pk == null) {
            return values.get("id");
        }
        return get(pk);
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty p = type.getPrimaryKey();
        if (p == null) {
            set("id", pk);
        } else {
            set(p, pk);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = DynamicSimpleProperty.convertTo(Long.class, get(name));
        return v == null ? 0L : (Long) v;
    }

    public long getLong(int index) {
        Object v = DynamicSimpleProperty.convertTo(Long.class, get(index));
        return v == null ? 0L : (Long) v;
    }

    public int getInt(String name) {
        Object v = DynamicSimpleProperty.convertTo(Integer.class, get(name));
        return v == null ? 0 : (Integer) v;
    }

    public int getInt(int index) {
        Object v = DynamicSimpleProperty.convertTo(Integer.class, get(index));
        return v == null ? 0 : (Integer) v;
    }

    public boolean getBoolean(String name) {
        Object v = DynamicSimpleProperty.convertTo(Boolean.class, get(name));
        return v != null && (Boolean) v;
    }

    public boolean getBoolean(int index) {
        Object v = DynamicSimpleProperty.convertTo(Boolean.class, get(index));
        return v != null && (Boolean) v;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = DynamicSimpleProperty.convertTo(BigDecimal.class, get(name));
        return v == null ? BigDecimal.ZERO : (BigDecimal) v;
    }

    public Date getDate(String name) {
        return (Date) DynamicSimpleProperty.convertTo(Date.class, get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return (DynamicObjectCollection) get(index);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** The stored values in property order, for printing and copying. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            map.put(p.getName(), values.get(p.getName()));
        }
        return map;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : toMap().entrySet()) {
            Object v = e.getValue();
            if (v == null || "".equals(v) || (v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty())
                    || (v instanceof Map && ((Map<?, ?>) v).isEmpty())) {
                continue;
            }
            if (v instanceof DynamicObject) {
                v = "#" + ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(v);
        }
        return sb.append('}').toString();
    }
}
