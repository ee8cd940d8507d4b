// Host platform stand-in: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    int getOrdinal();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    IDataEntityType getParent();

    LocaleString getDisplayName();

    boolean isDbIgnore();

    /** The column type (java.sql.Types) of the property. */
    int getDbType();
}
