/*
 * Two trigger kinds, held by constant name only.
 */
package kd.ai.gai.core.enuz.ergraph;

/**
 * 图谱化的触发方式：定时调度、手动触发。
 */
public enum TriggerTypeEnum {
    SCHEDULE,
    MANUAL
}
