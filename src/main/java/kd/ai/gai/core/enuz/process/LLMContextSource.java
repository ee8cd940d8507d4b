package kd.ai.gai.core.enuz.process;

/**
 * 大模型上下文（对话历史）的来源。
 */
public enum LLMContextSource {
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
            if (source.code.equals(code)) {
                return source;
            }
        }
        return null;
    }
}
