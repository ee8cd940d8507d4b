// Host platform stand-in: data entities to text and back: a JSON object with the entity's name and
// its values (references by primary key, entries as arrays of rows).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Entities;

public class DataEntitySerializer {
    private static final String TYPE = "_type";

    public static String serializerToString(DynamicObject dataEntity) {
        return JSON.toJSONString(toMap(dataEntity));
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, obj.getDynamicObjectType().getName());
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p);
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    /** The data entity of a text made by serializerToString; of an open type when its entity is not defined. */
    public static DynamicObject deSerializerFromString(String text) {
        JSONObject json = JSON.parseObject(text);
        DynamicObjectType type = Entities.get(json.getString(TYPE));
        return fromJson(json, type);
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = type == null ? new DynamicObject() : new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (TYPE.equals(e.getKey())) {
                continue;
            }
            IDataEntityProperty p = type == null ? null : type.getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectType item = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : null;
                DynamicObjectCollection rows = item == null ? new DynamicObjectCollection() : (DynamicObjectCollection) obj.get(p);
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) row, item));
                }
                obj.set(e.getKey(), rows);
            } else if (v instanceof JSONObject) {
                obj.set(e.getKey(), LocaleString.fromMap(((JSONObject) v).toJavaObject(Map.class)));
            } else if (type == null || p != null) {
                obj.set(e.getKey(), v);
            }
        }
        return obj;
    }
}
