// Host platform stand-in: the entity types, from the entity definitions.
package kd.bos.entity;

import standin.Entities;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Entities.get(entity);
    }
}
