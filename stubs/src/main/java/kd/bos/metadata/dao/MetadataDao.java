// Host platform stand-in: reads an entity's design metadata: its header fields as items, built from
// the entity definitions (a datetime field is a DateTimeField). The metadata id is the entity number.
// The designer's saved metadata (readMeta) and deployed form files are not kept: there are none.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import standin.Entities;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Entities.get(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = Entities.get(id);
        EntityMetadata meta = new EntityMetadata();
        for (IDataEntityProperty p : type.getProperties()) {
            EntityItem<?> item = p instanceof DateTimeProp ? new DateTimeField() : new EntityItem<Object>();
            item.setKey(p.getName());
            item.setName(p.getDisplayName());
            meta.getItems().add(item);
        }
        return meta;
    }

    public static Object readMeta(String id, MetaCategory category) {
        return null;
    }

    public static List<DeployFile> getFormDeployFile(String formId, String bizAppId, String bizUnitId) {
        return new ArrayList<>();
    }
}
