/*
 * Describes the condition on a link as a named list of rows joined by one AND/OR relation. Each
 * row compares a left parameter path against either a literal string or a second parameter path.
 * Operator mirrors CompareTypeEnum by constant name, so converting between the two depends on the
 * names staying identical.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.bos.entity.filter.CompareTypeEnum;


/**
 * 连线上的条件：名称、说明、各条件行之间的关系（并且 / 或者）和条件行。
 */
public class Condition {
    private String name;
    private String desc;
    /**
     * Defaults to AND, so rows read without a relation are all required.
     */
    private RelationType relation = RelationType.AND;
    /**
     * Null until set; no empty list is created for it.
     */
    private List<Row> conditionRows;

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

    public List<Row> getConditionRows() {
        return conditionRows;
    }

    public void setConditionRows(List<Row> conditionRows) {
        this.conditionRows = conditionRows;
    }

    public enum RelationType {
        AND, OR
    }

    /**
     * 右侧的值：文本、数值，或引用参数。
     */
    public enum ValueType {
        TEXT, DECIMAL, PARAM
    }

    /**
     * 比较方式，与过滤条件的比较类型一一对应（同名）。
     */
    public enum Operator {
        EQUAL, NOTEQUAL, GREATER, LESS, GREATEROREQUAL, LESSOREQUAL, LIKE, NOTLIKE, IN, NOTIN, ISNULL, ISNOTNULL;

        public static Operator fromCompareTypeEnum(CompareTypeEnum compareType) {
            // Matches by name through valueOf, which throws IllegalArgumentException for any
            // CompareTypeEnum constant that has no same-named Operator.
            return valueOf(compareType.name());
        }

        public CompareTypeEnum toCompareTypeEnum() {
            // Fails the same way if CompareTypeEnum lacks a constant with this name.
            return CompareTypeEnum.valueOf(name());
        }
    }

    /**
     * 一行条件：左边引用的参数，比较方式，右边的值（文本、数值或引用的参数）。
     */
    public static class Row {
        private NodeParamPath leftParamPath;
        private Operator operator;
        private ValueType valueType;
        /**
         * The only field for a literal right value, so a DECIMAL value is also kept as a string.
         */
        private String text;
        private NodeParamPath rightParamPath;

        public NodeParamPath getLeftParamPath() {
            return leftParamPath;
        }

        public void setLeftParamPath(NodeParamPath leftParamPath) {
            this.leftParamPath = leftParamPath;
        }

        public Operator getOperator() {
            return operator;
        }

        public void setOperator(Operator operator) {
            this.operator = operator;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public void setValueType(ValueType valueType) {
            this.valueType = valueType;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public NodeParamPath getRightParamPath() {
            return rightParamPath;
        }

        public void setRightParamPath(NodeParamPath rightParamPath) {
            this.rightParamPath = rightParamPath;
        }
    }
}
