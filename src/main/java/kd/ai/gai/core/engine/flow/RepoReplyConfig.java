package kd.ai.gai.core.engine.flow;

/**
 * 知识库问答节点的配置：所用大模型，是否带入对话历史及其来源（会话变量名）。
 */
public class RepoReplyConfig {
    private String llm;
    private boolean enableChatMsg;
    private String contextSource;
    private String sessionVariableName;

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
}
