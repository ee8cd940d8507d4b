/*
 * Keeps reference rows in gai_refrence_relation. saveRelation replaces a source's references to
 * one entity, queryRefrenceDetailDatas groups the sources by referenced id, and deleteRelation
 * clears everything a source refers to.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.refrence.QueryRefrenceParam;
import kd.ai.gai.core.domain.dto.refrence.SaveRefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据间的引用关系（gai_refrence_relation：被引用的实体 refformid 与数据 refid，引用它的实体 srcformid 与数据 srcid）。
 */
public class RefrenceRelationService {
    private static final String ENTITY_RELATION = "gai_refrence_relation";

    /**
     * 以参数中的 id 替换该数据对该实体的全部引用。
     */
    public static void saveRelation(SaveRefrenceParam param) {
        // Deleting first makes the saved rows exactly refIds. For example, old refs {1, 2} and new
        // refs {2, 3} leave {2, 3}, and an empty refIds removes every reference to that entity.
        DeleteServiceHelper.delete(ENTITY_RELATION, new QFilter[]{new QFilter("refformid", "=", param.getRefEntity()),
                new QFilter("srcformid", "=", param.getEntity()), new QFilter("srcid", "=", param.getEntityId())});
        List<DynamicObject> rows = new ArrayList<>();
        for (Long refId : param.getRefIds()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY_RELATION);
            row.set("refformid", param.getRefEntity());
            row.set("refid", refId);
            row.set("srcformid", param.getEntity());
            row.set("srcid", param.getEntityId());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 引用这些数据的数据：被引用的数据 id（文本）-> 引用它的数据 [{"id": 数据 id}]；没有被引用的数据不在其中。
     */
    public static Map<String, List<Map<String, Object>>> queryRefrenceDetailDatas(QueryRefrenceParam param) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        // formId is the referenced entity and refrenceFormId the referencing one; they are matched
        // against refformid and srcformid.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_RELATION, "refid, srcid", new QFilter[]{
                new QFilter("refformid", "=", param.getFormId()), new QFilter("srcformid", "=", param.getRefrenceFormId()),
                new QFilter("refid", "in", param.getDataIds())})) {
            Map<String, Object> src = new HashMap<>();
            src.put("id", row.getLong("srcid"));
            // Keys are refid as text. For example, refid 5 referenced by srcid 7 and 9 gives "5"
            // -> [{id:7}, {id:9}].
            result.computeIfAbsent(String.valueOf(row.getLong("refid")), k -> new ArrayList<>()).add(src);
        }
        return result;
    }

    /**
     * 删除这些数据的全部引用关系。
     */
    public static void deleteRelation(String entity, Object[] entityIds) {
        // Matches on the source side only, so rows where these data are the referenced side stay.
        DeleteServiceHelper.delete(ENTITY_RELATION, new QFilter[]{new QFilter("srcformid", "=", entity),
                new QFilter("srcid", "in", entityIds)});
    }
}
