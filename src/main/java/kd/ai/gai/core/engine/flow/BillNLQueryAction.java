package kd.ai.gai.core.engine.flow;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 自然语言查询数据的节点：对话历史配置。
 */
public class BillNLQueryAction extends Action {
    private LLMUserChatHistoryConfig llmUserChatHistory;
    private QueryEntityConfig queryENtityConfig;
    private String metaData;
    private String filter;
    private String billId;
    private List<Var> filterList;
    private String modelParams;
    private String permission;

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

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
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

    /**
     * 是否按当前用户的权限查询："true"/"false"，未设置时为 null。
     */
    @JSONField(serialize = false)
    public String isPermission() {
        return permission;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
