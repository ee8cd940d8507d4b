// Host platform stand-in: the type of a main entity (a bill, a basedata or a form model), with its entries;
// its app is the definition's "app", else that of its business-object record (bos_entityobject.bizappid).
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId != null ? appId : bizApp("bizappid");
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The number of the entity's business app (the entity definition's "app", else its record's app's number). */
    public String getBizAppNumber() {
        return appId != null ? appId : bizApp("bizappid.number");
    }

    /** A field of the app of this entity's business-object record (bos_entityobject); null without one. */
    private String bizApp(String field) {
        DynamicObject object = QueryServiceHelper.queryOne("bos_entityobject", field + " app",
                new QFilter[]{new QFilter("number", "=", getName())});
        return object == null ? null : object.getString("app");
    }

    /** This entity and every entry and sub-entry under it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        if (type instanceof EntityType) {
            all.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                collect(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }

    /** The fields of this entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            fields.putAll(t.getFields());
        }
        return fields;
    }

    /** The main organisation field; the definitions give no entity one. */
    public String getMainOrg() {
        return null;
    }

    /** The type that loads the entries named (this type loads them all). */
    public MainEntityType getSubEntityType(Collection<String> entryNames) {
        return this;
    }

    /** A property of this entity or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
