// Host platform stand-in: a named property of a DynamicObjectType, with its column (alias) and value class.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private String alias;
    private int ordinal;
    private Class<?> propertyType = Object.class;
    private IDataEntityType parent;
    private LocaleString displayName;
    private boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public int getDbType() {
        Class<?> t = propertyType;
        return t == Long.class ? java.sql.Types.BIGINT : t == Integer.class ? java.sql.Types.INTEGER
                : t == java.math.BigDecimal.class ? java.sql.Types.DECIMAL : t == java.util.Date.class ? java.sql.Types.TIMESTAMP
                : t == Boolean.class ? java.sql.Types.CHAR : java.sql.Types.VARCHAR;
    }

    /** The table group of the field; the definitions keep every field in its entity's own table. */
    public String getTableGroup() {
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    public Object getDefaultValue() {
        return null;
    }

    /** Turns a value given by a caller into the value this property holds. */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
