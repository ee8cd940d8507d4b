/*
 * Settings of a repository Q&A node: the model, the user and system prompts, whether to show the
 * message and the reference, and whether to include chat history with its count, source code
 * string and session variable name. The nine-argument constructor fills every field, while the
 * no-argument one leaves the booleans false and the rest null. Like QuestionRewriteAction and
 * unlike LLMUserChatHistoryConfig, contextSource stays a raw code string.
 */
package kd.ai.gai.core.engine.flow;

import java.math.BigDecimal;

/**
 * 知识库问答节点的配置：所用大模型，是否带入对话历史及其来源（会话变量名）。
 */
public class RepoReplyConfig {
    private String llm;
    /**
     * Defaults to false; rememberCount, contextSource and sessionVariableName are kept whatever
     * this flag says.
     */
    private boolean enableChatMsg;
    private String contextSource;
    private String sessionVariableName;
    private String userPrompt;
    private String sysPrompt;
    private boolean showMessage;
    private boolean reference;
    /**
     * BigDecimal that is null unless set, with no range check.
     */
    private BigDecimal rememberCount;

    public RepoReplyConfig() {
    }

    /**
     * The argument order differs from the field order: after sysPrompt come three booleans in a
     * row (showMessage, reference, enableChatMsg), then rememberCount and two Strings
     * (contextSource, sessionVariableName); a swap within either run still compiles.
     */
    public RepoReplyConfig(String llm, String userPrompt, String sysPrompt, boolean showMessage, boolean reference,
                           boolean enableChatMsg, BigDecimal rememberCount, String contextSource, String sessionVariableName) {
        this.llm = llm;
        this.userPrompt = userPrompt;
        this.sysPrompt = sysPrompt;
        this.showMessage = showMessage;
        this.reference = reference;
        this.enableChatMsg = enableChatMsg;
        this.rememberCount = rememberCount;
        this.contextSource = contextSource;
        this.sessionVariableName = sessionVariableName;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public boolean isEnableChatMsg() {
        return enableChatMsg;
    }

    public void setEnableChatMsg(boolean enableChatMsg) {
        this.enableChatMsg = enableChatMsg;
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

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public String getSysPrompt() {
        return sysPrompt;
    }

    public void setSysPrompt(String sysPrompt) {
        this.sysPrompt = sysPrompt;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isReference() {
        return reference;
    }

    public void setReference(boolean reference) {
        this.reference = reference;
    }

    public BigDecimal getRememberCount() {
        return rememberCount;
    }

    public void setRememberCount(BigDecimal rememberCount) {
        this.rememberCount = rememberCount;
    }
}
