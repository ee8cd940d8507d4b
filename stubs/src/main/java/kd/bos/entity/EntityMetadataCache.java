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

    /**
     * The operations the entity's definition declares (entities.txt "ops="), each {key, type, name: {zh_CN: ...}};
     * an operation of a standard type is named as the host names it, another by its key.
     */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entity) {
        java.util.Map<String, String> names = new java.util.HashMap<>();
        names.put("new", "新增");
        names.put("save", "保存");
        names.put("submit", "提交");
        names.put("unsubmit", "撤销");
        names.put("audit", "审核");
        names.put("unaudit", "反审核");
        names.put("delete", "删除");
        names.put("enable", "启用");
        names.put("disable", "禁用");
        names.put("refresh", "刷新");
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (String[] op : Entities.operations(entity)) {
            java.util.Map<String, Object> meta = new java.util.HashMap<>();
            meta.put("key", op[0]);
            meta.put("type", op[1]);
            meta.put("name", java.util.Collections.singletonMap(kd.bos.dataentity.entity.LocaleString.ZH_CN, names.getOrDefault(op[1], op[0])));
            list.add(meta);
        }
        return list;
    }

    public static MainEntityType getDataEntityTypeById(String entityId) {
        DynamicObject design = QueryServiceHelper.queryOne("bos_entityobject", "number", new QFilter[]{new QFilter("id", "=", entityId)});
        String number = design == null ? entityId : design.getString("number");
        MainEntityType type = Entities.get(number);
        return type != null ? type : new MainEntityType(number);
    }
}
