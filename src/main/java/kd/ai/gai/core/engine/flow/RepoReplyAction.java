/*
 * Settings of a repository Q&A node: input and output Var lists, a RepoReplyConfig with the model,
 * history and prompt settings, and a separate modelParams string. It is a plain holder.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 知识库问答节点：输入、输出变量和问答配置。
 */
public class RepoReplyAction extends Action {
    private List<Var> varList;
    private List<Var> outputVarList;
    /**
     * Null until set; readers must handle a node without a config.
     */
    private RepoReplyConfig repoReplyConfig;
    /**
     * Sits on the action rather than inside RepoReplyConfig, so readers take model params from
     * here.
     */
    private String modelParams;

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public RepoReplyConfig getRepoReplyConfig() {
        return repoReplyConfig;
    }

    public void setRepoReplyConfig(RepoReplyConfig repoReplyConfig) {
        this.repoReplyConfig = repoReplyConfig;
    }

    public String getModelParams() {
        return modelParams;
    }

    public void setModelParams(String modelParams) {
        this.modelParams = modelParams;
    }
}
