/*
 * Scenarios a model can serve, each with a lowercase id.
 */
package kd.ai.gai.core.enuz;

/**
 * 大模型的适用场景。
 */
public enum LLMTaskType {
    PROCESS("process"),
    PROMPT("prompt");

    private final String id;

    LLMTaskType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
