/*
 * Plain bean for a prompt-optimization template: the model service code, the prompt text and the
 * style settings. The no-argument constructor and setters let it be filled field by field, as when
 * it is read from JSON, while the four-argument constructor sets everything at once.
 */
package kd.ai.gai.core.domain.prompt;

/**
 * 提示词优化的模板（参数配置 PROMPT_OPTIMITIZE_TEMPLATE 中的 JSON）：模型服务编码、提示词文本、模型风格及自定义风格。
 */
public class PromptOptimizeTemplate {
    private String llm;
    private String prompt;
    private String llmStyle;
    /**
     * Spelled customstyle in lowercase, unlike llmStyle; the getter and setter follow that
     * spelling, so bean-style mapping uses the property name customstyle.
     */
    private String customstyle;

    public PromptOptimizeTemplate() {
    }

    public PromptOptimizeTemplate(String llm, String prompt, String llmStyle, String customstyle) {
        this.llm = llm;
        this.prompt = prompt;
        this.llmStyle = llmStyle;
        this.customstyle = customstyle;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(String llmStyle) {
        this.llmStyle = llmStyle;
    }

    public String getCustomstyle() {
        return customstyle;
    }

    public void setCustomstyle(String customstyle) {
        this.customstyle = customstyle;
    }
}
