package kd.ai.gai.core.engine.flow;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 连线上的条件：名称、说明、各条件行之间的关系（并且 / 或者）和条件行。
 */
public class Condition {
    private String name;
    private String desc;
    private RelationType relation = RelationType.AND;
    private List<JSONObject> conditionRows;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public RelationType getRelation() {
        return relation;
    }

    public void setRelation(RelationType relation) {
        this.relation = relation;
    }

    public List<JSONObject> getConditionRows() {
        return conditionRows;
    }

    public void setConditionRows(List<JSONObject> conditionRows) {
        this.conditionRows = conditionRows;
    }

    public enum RelationType {
        AND, OR
    }
}
