/*
 * The output parameters every prompt provides, each with its variable name and output field type.
 */
package kd.ai.gai.core.enuz;

import kd.ai.gai.core.enuz.field.type.OutFieldType;

/**
 * 提示词预置的输出参数：默认输出（模型的回答），推理过程输出（支持推理内容的模型）。
 */
public enum OutPreVar {
    GPT_OUTPUT("prompt_output", OutFieldType.STRING),
    RESONING_OUTPUT("reasoning_output", OutFieldType.STRING);

    private final String var;
    private final OutFieldType type;

    OutPreVar(String var, OutFieldType type) {
        this.var = var;
        this.type = type;
    }

    public String getVar() {
        return var;
    }

    public OutFieldType getType() {
        return type;
    }
}
