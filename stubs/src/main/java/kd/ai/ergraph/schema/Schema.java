// ER graph engine stand-in (the maker's other product): an entity schema, its aggregate root and
// the entities it reaches, read from the schema JSON that the entity schema form writes
// ({id, aggregateRoot: {name, title, attributes: [{name, title, desc, dataType, refEntity}]}}).
package kd.ai.ergraph.schema;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Schema {
    private long id;
    private Entity aggregateRoot;

    public static Schema from(String json) {
        JSONObject o = JSON.parseObject(json);
        Schema schema = new Schema();
        schema.setId(o.getLongValue("id"));
        schema.setAggregateRoot(entity(o.getJSONObject("aggregateRoot")));
        return schema;
    }

    private static Entity entity(JSONObject o) {
        Entity entity = new Entity();
        entity.setName(o.getString("name"));
        entity.setTitle(o.getString("title"));
        JSONArray attributes = o.getJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.size(); i++) {
            JSONObject a = attributes.getJSONObject(i);
            String type = a.getString("dataType");
            Attribute attribute;
            if (DataType.FK.name().equals(type) || DataType.Entry.name().equals(type)) {
                RefEntityAttribute ref = DataType.FK.name().equals(type) ? new AttributeOfFK() : new RefEntityAttribute();
                ref.setRefEntity(entity(a.getJSONObject("refEntity")));
                attribute = ref;
            } else {
                attribute = new Attribute();
            }
            attribute.setName(a.getString("name"));
            attribute.setTitle(a.getString("title"));
            attribute.setDesc(a.getString("desc"));
            attribute.setDataType(type == null ? DataType.String : DataType.valueOf(type));
            entity.addAttribute(attribute);
        }
        return entity;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Entity getAggregateRoot() {
        return aggregateRoot;
    }

    public void setAggregateRoot(Entity aggregateRoot) {
        this.aggregateRoot = aggregateRoot;
    }

    /** The root and every entity it refers to, by name. */
    public Map<String, Entity> getEntityMap() {
        Map<String, Entity> map = new LinkedHashMap<>();
        collect(aggregateRoot, map);
        return map;
    }

    private static void collect(Entity entity, Map<String, Entity> map) {
        if (entity == null || map.containsKey(entity.getName())) {
            return;
        }
        map.put(entity.getName(), entity);
        for (Attribute a : entity.getAttributes()) {
            if (a instanceof RefEntityAttribute) {
                collect(((RefEntityAttribute) a).getRefEntity(), map);
            }
        }
    }
}
