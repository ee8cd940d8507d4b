/*
 * Plain holder for one entity's structure. Every field, fields and children included, is null
 * until set, so callers must check before they iterate. children nests entities into a tree, while
 * parentId is a separate string that the setters do not derive from that tree.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * 实体结构：单据头、单据体或子单据体，含表名、主键、字段与下级实体。
 */
public class Entity {
    private String id;
    private String key;
    private String name;
    private String tableName;
    /**
     * Null, not an empty list, when never set.
     */
    private List<Field> fields;
    /**
     * Each child is a full Entity with its own fields and children; nothing here limits the depth.
     */
    private List<Entity> children;
    private String entityId;
    private String parentId;
    /**
     * The primary key field's name and its type are both kept as plain text.
     */
    private String pkFieldName;
    private String pkFieldType;
    private String uploadType;
    private String incrementField;
    /**
     * An Integer, so it can be null; unboxing a null value to int throws NullPointerException.
     */
    private Integer isFormGroup;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public List<Entity> getChildren() {
        return children;
    }

    public void setChildren(List<Entity> children) {
        this.children = children;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }

    public String getPkFieldType() {
        return pkFieldType;
    }

    public void setPkFieldType(String pkFieldType) {
        this.pkFieldType = pkFieldType;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    public String getIncrementField() {
        return incrementField;
    }

    public void setIncrementField(String incrementField) {
        this.incrementField = incrementField;
    }

    public Integer getIsFormGroup() {
        return isFormGroup;
    }

    public void setIsFormGroup(Integer isFormGroup) {
        this.isFormGroup = isFormGroup;
    }
}
