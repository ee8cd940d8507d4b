// Host platform stand-in: the type of a DynamicObject, its ordered properties and its table (alias).
// An "open" type (a form with no entity definition) takes new properties as values are set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;
    private IDataEntityProperty primaryKey;
    private LocaleString displayName;
    private boolean open;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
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

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) properties.get(propName);
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(IDataEntityProperty primaryKey) {
        this.primaryKey = primaryKey;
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

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public <T extends DynamicProperty> T registerProperty(T property) {
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        if (primaryKey == null && "id".equals(property.getName())) {
            primaryKey = property;
        }
        return property;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        return registerProperty(property);
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        return registerProperty(property);
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        return registerProperty(property);
    }

    /** A copy with copies of its properties and entry types, so that the copy can take new properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.primaryKey = null;
        for (IDataEntityProperty p : properties) {
            DynamicProperty q = (DynamicProperty) ((DynamicProperty) p).clone();
            if (q instanceof DynamicCollectionProperty) {
                DynamicObjectType item = (DynamicObjectType) ((DynamicCollectionProperty) q).getDynamicCollectionItemPropertyType().clone();
                item.setParent(copy);
                ((DynamicCollectionProperty) q).setItemType(item);
            }
            copy.registerProperty(q);
            if (p == primaryKey) {
                copy.primaryKey = q;
            }
        }
        return copy;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
