package kd.ai.gai.core.engine.flow;

/**
 * 自然语言查询数据的节点：对话历史配置。
 */
public class BillNLQueryAction extends Action {
    private LLMUserChatHistoryConfig llmUserChatHistory;

    public LLMUserChatHistoryConfig getLLMUserChatHistory() {
        return llmUserChatHistory;
    }

    public void setLLMUserChatHistory(LLMUserChatHistoryConfig llmUserChatHistory) {
        this.llmUserChatHistory = llmUserChatHistory;
    }
}
