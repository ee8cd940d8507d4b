/*
 * Extends the bill query node with a chat-history config, a query entity config, a filter variable
 * list and model parameters kept as an unparsed string. All of them are plain accessors with null
 * defaults.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 自然语言查询数据的节点：在单据查询节点之上，大模型配置、对话历史、过滤字段和模型参数。
 */
public class BillNLQueryAction extends BillQueryAction {
    private LLMUserChatHistoryConfig llmUserChatHistory;
    /**
     * The accessors carry the same spelling, queryENtityConfig, so renaming the field alone would
     * not change the bean property name.
     */
    private QueryEntityConfig queryENtityConfig;
    private List<Var> filterList;
    private String modelParams;

    public LLMUserChatHistoryConfig getLLMUserChatHistory() {
        return llmUserChatHistory;
    }

    public void setLLMUserChatHistory(LLMUserChatHistoryConfig llmUserChatHistory) {
        this.llmUserChatHistory = llmUserChatHistory;
    }

    public QueryEntityConfig getQueryENtityConfig() {
        return queryENtityConfig;
    }

    public void setQueryENtityConfig(QueryEntityConfig queryENtityConfig) {
        this.queryENtityConfig = queryENtityConfig;
    }

    public List<Var> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<Var> filterList) {
        this.filterList = filterList;
    }

    public String getModelParams() {
        return modelParams;
    }

    public void setModelParams(String modelParams) {
        this.modelParams = modelParams;
    }

}
