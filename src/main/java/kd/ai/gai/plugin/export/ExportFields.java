/*
 * Reads the enabled rows of gai_export_fields, ordered by their index field. It turns each
 * fieldtype string into a SettableFieldType, returned either as a map keyed by row id or as a set
 * of distinct types.
 */
package kd.ai.gai.plugin.export;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.plugin.export.objects.SettableFieldType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExportFields {
    private static final String ENTITY_NAME = "gai_export_fields";

    // 获取可导出
    public static DynamicObject[] getExportFields() {
        // With no extra filter, the only condition is enable = true.
        return getExportFields(null);
    }

    /**
     * Keys are row ids, so several rows with the same field type each keep their own entry.
     */
    public static Map<Long, SettableFieldType> getExportFieldsMap() {
        DynamicObject[] dyns = getExportFields();
        Map<Long, SettableFieldType> map = new HashMap<>(dyns.length);
        for (DynamicObject dyn : dyns) {
            Long number = dyn.getLong("id");
            String fieldType = dyn.getString("fieldtype");
            SettableFieldType settableType = SettableFieldType.from(fieldType);
            map.put(number, settableType);
        }


        return map;

    }

    /**
     * A non-null filter is passed together with the enable condition; results are sorted by index.
     */
    public static DynamicObject[] getExportFields(QFilter filter) {
        QFilter[] filters;
        if (filter != null) {
            filters = new QFilter[]{new QFilter("enable", "=", true), filter};
        } else {
            filters = new QFilter[]{new QFilter("enable", "=", true)};
        }
        return BusinessDataServiceHelper.load(ENTITY_NAME,
                "number,fieldname,fieldtype,name",
                filters, "index");
    }

    /**
     * Duplicate types collapse into one entry, so ten rows of two types give a set of two. A
     * HashSet does not keep row order.
     */
    public static Set<SettableFieldType> getExportFieldTypeByDynamicObjects(DynamicObject[] dyns) {
        Set<SettableFieldType> fieldTypes = new HashSet<>(dyns.length);
        for (DynamicObject dynamicObject : dyns) {
            String fieldType = dynamicObject.getString("fieldtype");
            SettableFieldType settableType = SettableFieldType.from(fieldType);
            fieldTypes.add(settableType);
        }
        return fieldTypes;
    }
}
