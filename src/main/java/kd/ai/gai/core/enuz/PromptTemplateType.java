package kd.ai.gai.core.enuz;

/**
 * 大模型节点的提示词方式：模板提示词（在节点上编写）或自定义提示词（引用提示词记录）。
 */
public enum PromptTemplateType {
    TEMPLATE_PROMPT(0),
    CUSTOM_PROMPT(1);

    private final Integer code;

    PromptTemplateType(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
