/*
 * Immutable description of one output a prompt should yield. Every field is final and set once by
 * the constructor.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 提示词的一个输出参数：变量名、名称、类型，以及回答是否按 JSON 解析。
 */
public class PromptOutVar {
    private final String var;
    private final String name;
    private final String type;
    /**
     * Because the field is final, switching JSON parsing on or off for a variable means building a
     * new PromptOutVar.
     */
    private final boolean jsonAnalysis;

    public PromptOutVar(String var, String name, String type, boolean jsonAnalysis) {
        this.var = var;
        this.name = name;
        this.type = type;
        this.jsonAnalysis = jsonAnalysis;
    }

    public String getVar() {
        return var;
    }

    public boolean isJsonAnalysis() {
        return jsonAnalysis;
    }
}
