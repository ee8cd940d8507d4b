package kd.ai.gai.core.engine.flow;

/**
 * 问题改写节点：是否结合对话历史改写，历史的来源和会话变量名。
 */
public class QuestionRewriteAction extends Action {
    private boolean historyRewrite;
    private String contextSource;
    private String sessionVariableName;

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
}
