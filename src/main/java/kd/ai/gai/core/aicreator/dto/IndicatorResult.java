/*
 * Pairs an indicator's id, number and name with its value, with no logic of its own.
 */
package kd.ai.gai.core.aicreator.dto;

/**
 * 指标的查询结果：指标的 id、编码、名称与脚本算出的值。
 */
public class IndicatorResult {
    private Long indicatorId;
    private String number;
    private String name;
    /**
     * Kept as Object, so readers must check the runtime type before using it.
     */
    private Object value;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
