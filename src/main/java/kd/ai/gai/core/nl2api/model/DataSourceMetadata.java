/*
 * Holds a list of FieldInfo that is null until setFieldInfoList is called; the getter returns that
 * same list.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * 数据源元数据：各实体选中的字段。
 */
public class DataSourceMetadata {
    private List<FieldInfo> fieldInfoList;

    public List<FieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<FieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }
}
