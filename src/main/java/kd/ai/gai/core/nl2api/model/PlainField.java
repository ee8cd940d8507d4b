/*
 * A flattened field record: field id and key, name, type, owning entity key, enum values,
 * referenced entity, description and entry details. Every setter stores its value as given, except
 * the String overload of setMust, which parses the text.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.Map;

/**
 * 平铺的字段：字段标识（含上级路径）、别名、名称、类型、所属实体、枚举值、引用实体与描述。
 */
public class PlainField {
    private String fieldId;
    private String fieldKey;
    private String fieldName;
    private String fieldType;
    private String entityKey;
    private Map<String, Object> enumKv;
    private String refEntityId;
    private String refEntityName;
    private String fieldDescription;
    /**
     * Boxed so that "not known" (null) can be told apart from false. Both setMust overloads write
     * this field.
     */
    private Boolean must;
    /**
     * A primitive here, so it defaults to false. In Field the same flag is a nullable Boolean.
     */
    private boolean entry;
    private String subEntryName;
    private String entryName;
    private String mul;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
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

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Map<String, Object> getEnumKv() {
        return enumKv;
    }

    public void setEnumKv(Map<String, Object> enumKv) {
        this.enumKv = enumKv;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityName() {
        return refEntityName;
    }

    public void setRefEntityName(String refEntityName) {
        this.refEntityName = refEntityName;
    }

    public String getFieldDescription() {
        return fieldDescription;
    }

    public void setFieldDescription(String fieldDescription) {
        this.fieldDescription = fieldDescription;
    }

    /** Whether the field must be filled; null when not known. */
    public Boolean getMust() {
        return must;
    }

    /**
     * Autoboxes the argument, so after this call getMust never returns null.
     */
    public void setMust(boolean must) {
        this.must = must;
    }

    /** "true" or "false". */
    public void setMust(String must) {
        // Boolean.valueOf ignores case. "TRUE" gives true, while any other text such as "yes" or
        // "" gives false. Only a null argument leaves the value unknown.
        this.must = must == null ? null : Boolean.valueOf(must);
    }

    public boolean isEntry() {
        return entry;
    }

    public void setEntry(boolean entry) {
        this.entry = entry;
    }

    public String getSubEntryName() {
        return subEntryName;
    }

    public void setSubEntryName(String subEntryName) {
        this.subEntryName = subEntryName;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getMul() {
        return mul;
    }

    public void setMul(String mul) {
        this.mul = mul;
    }
}
