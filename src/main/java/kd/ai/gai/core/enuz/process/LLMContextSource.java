/*
 * Context-history sources whose codes equal their constant names, with a reverse lookup from code
 * to constant.
 */
package kd.ai.gai.core.enuz.process;

/**
 * 大模型上下文（对话历史）的来源：本节点的对话历史、整个任务流的对话历史或会话变量。
 */
public enum LLMContextSource {
    node_history("node_history"),
    process_history("process_history"),
    session_variable_history("session_variable_history");

    private final String code;

    LLMContextSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 未知的编码返回 null。
     */
    public static LLMContextSource getByCode(String code) {
        for (LLMContextSource source : values()) {
            // No constant's code is null, so a null code matches nothing and yields null, just as
            // an unknown code does. Callers must handle null.
            if (source.code.equals(code)) {
                return source;
            }
        }
        return null;
    }
}
