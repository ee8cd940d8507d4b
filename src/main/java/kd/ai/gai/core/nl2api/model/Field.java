/*
 * Holds one field of an entity as plain settable properties: display name, field key, type, enum
 * values, referenced entity, and entry and sub-entry details. There is no logic between the
 * properties; each getter returns what its setter stored.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.Map;

/**
 * 实体的字段：名称、字段标识（含上级路径）、别名、类型、枚举值与引用实体。
 */
public class Field {
    private String name;
    private String fieldName;
    private String key;
    private String fieldType;
    /**
     * Maps each enum key to its value. The map is held by reference exactly as given to setEnumKv.
     */
    private Map<String, Object> enumKv;
    private String refEntityId;
    private String refEntityName;
    private String baseFieldKey;
    /**
     * This is a primitive, so an unset value reads as false. PlainField.must is a Boolean instead
     * and can be null.
     */
    private boolean must;
    /**
     * This is a boxed Boolean and stays null until it is set. A caller that unboxes getEntry into
     * a boolean must handle the null case.
     */
    private Boolean entry;
    private String subEntryName;
    private String entryName;
    /**
     * Kept as text, not as a boolean; no value is parsed or checked here.
     */
    private String mul;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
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

    public String getBaseFieldKey() {
        return baseFieldKey;
    }

    public void setBaseFieldKey(String baseFieldKey) {
        this.baseFieldKey = baseFieldKey;
    }

    public boolean getMust() {
        return must;
    }

    public void setMust(boolean must) {
        this.must = must;
    }

    public Boolean getEntry() {
        return entry;
    }

    public void setEntry(Boolean entry) {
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
