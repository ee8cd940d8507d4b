/*
 * Settings of a question-split node: two independent flags for subset splitting and semantic
 * splitting, the noun repository ids, and the model with its params. It is a plain holder.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 问题拆分节点：按名词库拆分子集、语义拆分，所用名词库和大模型。
 */
public class QuestionSplitAction extends Action {
    /**
     * Both flags default to false and may both be true; this class does not decide which split
     * runs first.
     */
    private boolean subsetSplit;
    private boolean semanticSplit;
    /**
     * Null until set, even when subsetSplit is on.
     */
    private List<String> nounRepoIds;
    private String llm;
    /**
     * Kept as an unparsed String.
     */
    private String modelParams;

    public boolean isSubsetSplit() {
        return subsetSplit;
    }

    public void setSubsetSplit(boolean subsetSplit) {
        this.subsetSplit = subsetSplit;
    }

    public boolean isSemanticSplit() {
        return semanticSplit;
    }

    public void setSemanticSplit(boolean semanticSplit) {
        this.semanticSplit = semanticSplit;
    }

    public List<String> getNounRepoIds() {
        return nounRepoIds;
    }

    public void setNounRepoIds(List<String> nounRepoIds) {
        this.nounRepoIds = nounRepoIds;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getModelParams() {
        return modelParams;
    }

    public void setModelParams(String modelParams) {
        this.modelParams = modelParams;
    }
}
