/*
 * Agent reasoning modes. FUNCTION_CALL stores "functioncall", which has no underscore.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 智能体的推理模式：gai_agent 的字段 rolemode 的取值。
 */
public enum RoleModeEnum {
    REACT("react"),
    FUNCTION_CALL("functioncall");

    private final String id;

    RoleModeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
