/*
 * Data holder for one condition group, filled by ConditionParser from JSON.
 */
package kd.ai.gai.core.flow.condition.model;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 一个条件组（条件分支的一个出口）：组 id、标签和其中的条件。
 */
public class ConditionGroup extends ConditionNode {
    /**
     * Copied as read from the groupId field, so it may be null.
     */
    private String groupId;
    private String label;
    /**
     * Kept as raw JSON objects, one per condition, without conversion. The parser sets an empty
     * list when the JSON has none.
     */
    private List<JSONObject> conditions;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<JSONObject> getConditions() {
        return conditions;
    }

    public void setConditions(List<JSONObject> conditions) {
        this.conditions = conditions;
    }
}
