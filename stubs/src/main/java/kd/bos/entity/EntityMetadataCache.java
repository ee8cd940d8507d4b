// Host platform stand-in: the entity types, from the entity definitions; by id, the business
// object design (bos_entityobject) of that id names the entity.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Entities;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Entities.get(entity);
    }

    public static MainEntityType getDataEntityTypeById(String entityId) {
        DynamicObject design = QueryServiceHelper.queryOne("bos_entityobject", "number", new QFilter[]{new QFilter("id", "=", entityId)});
        String number = design == null ? entityId : design.getString("number");
        MainEntityType type = Entities.get(number);
        return type != null ? type : new MainEntityType(number);
    }
}
