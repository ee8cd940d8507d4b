/*
 * Ways an LLM node supplies its prompt, each with a numeric code and a description.
 */
package kd.ai.gai.core.enuz;

/**
 * 大模型节点的提示词方式：模板提示词（在节点上编写）或自定义提示词（引用提示词记录）。
 */
public enum PromptTemplateType {
    TEMPLATE_PROMPT(0, "模板提示词"),
    CUSTOM_PROMPT(1, "自定义提示词");

    /**
     * Stored boxed, but never null, since every constant passes a literal.
     */
    private final Integer code;
    private final String desc;

    PromptTemplateType(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** 编码对应的提示词方式，没有时为 null。 */
    public static PromptTemplateType valueOf(int code) {
        for (PromptTemplateType type : values()) {
            // code is unboxed for the comparison, so it compares by value. For example, 1 gives
            // CUSTOM_PROMPT and 2 gives null.
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
