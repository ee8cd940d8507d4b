/*
 * Helpers shared by the query nodes. Two static methods forward unchanged to
 * BillQueryFlowConfigPlugin, and one parses DataSourceMetadata JSON to find one entity's plain
 * fields. The nested Field class is a plain holder with getters and setters.
 */
package kd.ai.gai.plugin.common;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.plugin.flow.config.node.BillQueryFlowConfigPlugin;

/**
 * 查询类节点（单据查询、数据查询）共用的字段元数据处理。元数据是字段选择界面返回的 DataSourceMetadata JSON。
 */
public class QueryCommonOperator {
    /**
     * 从元数据中去掉字段 fieldName，同 BillQueryFlowConfigPlugin.reomveFieldId。
     */
    public static String reomveFieldId(String jsonString, String fieldName) {
        return BillQueryFlowConfigPlugin.reomveFieldId(jsonString, fieldName);
    }

    /**
     * 返回数据转为 JSON 对象，同 BillQueryFlowConfigPlugin.parseObj。
     */
    public static JSONObject parseObj(Object obj) {
        return BillQueryFlowConfigPlugin.parseObj(obj);
    }

    /**
     * 元数据中实体 entityNumber（不区分大小写）的字段；没有元数据或该实体时为空列表。
     */
    public static List<PlainField> getPlainFieldListFromMetadata(String entityNumber, String metadata) {
        // Null or empty metadata returns before fastjson parses anything.
        if (metadata == null || metadata.isEmpty()) {
            return new ArrayList<>();
        }
        DataSourceMetadata model = JSONObject.parseObject(metadata, DataSourceMetadata.class);
        // The first FieldInfo whose entity number matches wins, and any later matches are ignored;
        // for example, "DEMO_BILL" matches an entry stored as "demo_bill".
        for (FieldInfo fieldInfo : model.getFieldInfoList()) {
            if (fieldInfo.getEntityNumber().equalsIgnoreCase(entityNumber)) {
                // The list belongs to the model that was just parsed for this call, so no other
                // caller holds it.
                return fieldInfo.getPlainFieldList();
            }
        }
        // A missing entity also gives a new empty list.
        return new ArrayList<>();
    }

    /**
     * 界面上一行过滤字段：字段标识、名称和类型。
     */
    public static class Field {
        private String fieldId;
        private String fieldName;
        private String fieldType;

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }
    }
}
