package kd.ai.gai.core.flow.condition.model;

/**
 * 条件表达式中的一个节点。
 */
public abstract class ConditionNode {
}
