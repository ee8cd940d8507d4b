/*
 * SettableFieldType names kinds of settable fields, and filter collects the names of properties
 * whose type matches a kind.
 */
package kd.ai.gai.plugin.export.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;

public enum SettableFieldType {
    ORG_FIELD,
    USER_FIELD,
    LONG_FIELD,
    STRING_FIELD,
    SET_NULL;

    public static SettableFieldType from(String name) {
        for (SettableFieldType field : values()) {
            // The input is upper-cased before comparing, so "org_field" matches ORG_FIELD; unknown
            // names return null rather than throwing, so callers must check.
            if (field.name().equals(name.toUpperCase())) {
                return field;
            }
        }
        return null;
    }

    /**
     * 过滤字段
     */
    public static List<String> filter(SettableFieldType fieldType, Collection<IDataEntityProperty> properties) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty prop : properties) {
            if (match(fieldType, prop)) {
                fields.add(prop.getName());
            }
        }
        return fields;
    }

    private static boolean match(SettableFieldType fieldType, IDataEntityProperty prop) {
        // Only ORG_FIELD and USER_FIELD match, by OrgProp or UserProp type; the other three kinds
        // match nothing, so filter returns an empty list for them.
        switch (fieldType) {
            case ORG_FIELD:
                return prop instanceof OrgProp;
            case USER_FIELD:
                return prop instanceof UserProp;
            default:
                return false;

        }
    }
}
