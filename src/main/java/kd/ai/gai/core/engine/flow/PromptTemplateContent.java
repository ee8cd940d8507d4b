/*
 * Prompt template of an LLM node: system and user prompt text plus the declared input and output
 * Var lists. Nothing here fills the {{name}} placeholders, so the strings are kept exactly as
 * written.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 大模型节点的模板提示词：系统提示词、用户提示词（{{参数名}} 处填入节点的输入），声明的输入、输出变量。
 */
public class PromptTemplateContent {
    /**
     * Both lists start null rather than empty, so readers must handle an unset template.
     */
    private List<Var> inputVarList;
    private List<Var> outputVarList;
    private String sysPrompt;
    private String userPrompt;

    public String getSysPrompt() {
        return sysPrompt;
    }

    public void setSysPrompt(String sysPrompt) {
        this.sysPrompt = sysPrompt;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public List<Var> getInputVarList() {
        return inputVarList;
    }

    public void setInputVarList(List<Var> inputVarList) {
        this.inputVarList = inputVarList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
