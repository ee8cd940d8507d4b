// Host platform stand-in: an entity's design metadata: its items, its entities (main first), model
// type and database route.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final List<Entity<?, ?>> entitys = new ArrayList<>();
    private String modelType;
    private String dbRouteKey;

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public MainEntity getRootEntity() {
        return (MainEntity) entitys.get(0);
    }

    public String getModelType() {
        return modelType;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public EntityItem<?> getItemById(String id) {
        for (Entity<?, ?> e : entitys) {
            if (id != null && id.equals(e.getId())) {
                return e;
            }
        }
        return null;
    }
}
