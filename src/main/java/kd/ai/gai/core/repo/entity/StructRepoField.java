/*
 * Describes one repository field: the import task copies the value of srcFieldKey into the
 * fieldName column and keeps the full text in fieldName + "_tag".
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

/**
 * 结构化知识库的一个数据字段：存放数据的列（datafield01 … datafield20）、显示名称和来源业务对象的字段。
 */
public class StructRepoField implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The target column, used both as is and with the "_tag" suffix.
     */
    private String fieldName;
    private String name;
    private String srcFieldKey;

    public StructRepoField(String fieldName, String name, String srcFieldKey) {
        this.fieldName = fieldName;
        this.name = name;
        this.srcFieldKey = srcFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getName() {
        return name;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }
}
