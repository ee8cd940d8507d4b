/*
 * Two skill sources, user-chosen or system-chosen, held by name only.
 */
package kd.ai.gai.core.enuz;

/**
 * 技能的来源：用户在对话中选用，或系统选用。
 */
public enum SkillSrcEnum {
    USER, SYSTEM
}
