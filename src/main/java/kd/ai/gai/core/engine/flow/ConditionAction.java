/*
 * Keeps a branch node's condition groups as JSON and exposes them as ConditionNode objects parsed
 * on demand.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.flow.condition.ConditionParser;
import kd.ai.gai.core.flow.condition.model.ConditionNode;

/**
 * 条件分支节点：条件组的 JSON（每组一个出口，最后一个出口是“否则”）及其解析结果。
 */
public class ConditionAction extends Action {
    private String conditionRowJson;
    /**
     * Excluded from serialization through its getter, leaving conditionRowJson as the form written
     * out.
     */
    private List<ConditionNode> conditions;

    public String getConditionRowJson() {
        return conditionRowJson;
    }

    public void setConditionRowJson(String conditionRowJson) {
        this.conditionRowJson = conditionRowJson;
    }

    /**
     * 解析结果不单独保存，按 JSON 解析。
     */
    @JSONField(serialize = false)
    public List<ConditionNode> getConditions() {
        // Parsed on first read and cached; setConditionRowJson does not clear the cache, only
        // setConditions replaces it.
        if (conditions == null) {
            conditions = ConditionParser.parseArray(conditionRowJson);
        }
        return conditions;
    }

    public void setConditions(List<ConditionNode> conditions) {
        this.conditions = conditions;
    }
}
