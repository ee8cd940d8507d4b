package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 大模型节点的模板提示词内容中声明的输入、输出变量。
 */
public class PromptTemplateContent {
    private List<Var> inputVarList;
    private List<Var> outputVarList;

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
