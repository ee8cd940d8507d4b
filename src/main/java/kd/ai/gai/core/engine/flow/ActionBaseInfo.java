/*
 * Plain data carrier for what the canvas shows about one node, read and written only through
 * getters and setters. No field is initialised, so the variable lists, repository names and
 * strings stay null until set and callers must check before iterating.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 画布上节点显示的基础信息：输入输出变量、所用模型、知识库名称、图标。
 */
public class ActionBaseInfo {
    /**
     * An int here, unlike the long actionId kept by JavaPluginAction.
     */
    private int actionId;
    private List<Var> inputVarList;
    private List<Var> outputVarList;
    private String llmPromptLLM;
    /**
     * Holds a list of names, although the accessor name is singular.
     */
    private List<String> repoName;
    private String iconPath;
    private String repoType;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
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

    public String getLlmPromptLLM() {
        return llmPromptLLM;
    }

    public void setLlmPromptLLM(String llmPromptLLM) {
        this.llmPromptLLM = llmPromptLLM;
    }

    public List<String> getRepoName() {
        return repoName;
    }

    public void setRepoName(List<String> repoName) {
        this.repoName = repoName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }
}
