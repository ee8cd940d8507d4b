// Host platform stand-in: the runtime metadata of entities (from the entity definitions).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Entities;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Entities.get(entity);
    }
}
