/*
 * Settings of a question-rewrite node. History rewriting uses the source code string, the session
 * variable name and the remembered count. Noun rewriting uses the repository ids. The model number
 * and model params are shared by both. Unlike LLMUserChatHistoryConfig, contextSource stays a raw
 * code string here and is not turned into an LLMContextSource.
 */
package kd.ai.gai.core.engine.flow;

import java.math.BigDecimal;
import java.util.List;

/**
 * 问题改写节点：是否结合对话历史改写，历史的来源和会话变量名。
 */
public class QuestionRewriteAction extends Action {
    /**
     * Defaults to false; contextSource, sessionVariableName and rememberCount are stored whatever
     * this flag says.
     */
    private boolean historyRewrite;
    /**
     * A raw code string; any conversion to LLMContextSource is left to the reader.
     */
    private String contextSource;
    private String sessionVariableName;
    private boolean nounRewrite;
    /**
     * Repository ids kept as Strings; the list is null until set.
     */
    private List<String> nounRepoIds;
    private String llm;
    /**
     * BigDecimal that stays null unless set, with no range check, so zero or negative values pass
     * through.
     */
    private BigDecimal rememberCount;
    /**
     * Held as one String and not parsed here.
     */
    private String modelParams;

    public boolean isHistoryRewrite() {
        return historyRewrite;
    }

    public void setHistoryRewrite(boolean historyRewrite) {
        this.historyRewrite = historyRewrite;
    }

    public String getContextSource() {
        return contextSource;
    }

    public void setContextSource(String contextSource) {
        this.contextSource = contextSource;
    }

    public String getSessionVariableName() {
        return sessionVariableName;
    }

    public void setSessionVariableName(String sessionVariableName) {
        this.sessionVariableName = sessionVariableName;
    }

    public boolean isNounRewrite() {
        return nounRewrite;
    }

    public void setNounRewrite(boolean nounRewrite) {
        this.nounRewrite = nounRewrite;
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

    public BigDecimal getRememberCount() {
        return rememberCount;
    }

    public void setRememberCount(BigDecimal rememberCount) {
        this.rememberCount = rememberCount;
    }

    public String getModelParams() {
        return modelParams;
    }

    public void setModelParams(String modelParams) {
        this.modelParams = modelParams;
    }
}
