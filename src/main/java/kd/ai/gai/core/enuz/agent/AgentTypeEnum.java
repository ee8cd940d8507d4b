/*
 * Agent type constants, each holding the string stored in the agent's type field.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 智能体类型：gai_agent 的字段 type 的取值。
 */
public enum AgentTypeEnum {
    SYSTEM("system"),
    CUSTOM("custom"),
    REPORT_GEN("report_gen");

    private final String id;

    AgentTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
