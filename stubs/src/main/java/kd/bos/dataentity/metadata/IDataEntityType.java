// Host platform stand-in: the type of a data entity (an entity, an entry, a query result row).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
