/*
 * Two data source kinds, each with a lowercase id string returned by getId.
 */
package kd.ai.gai.core.nl2api.enumtype;

/**
 * 数据源类型：业务对象、CSV 文件。
 */
public enum DataSourceTypeEnum {
    BIZOBJ("bizobj"),
    CSV("csv");

    private final String id;

    DataSourceTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
