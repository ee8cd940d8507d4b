/*
 * LLM settings for a natural-language data query node: the model plus the user and system prompts.
 * The three-argument constructor fills all three, and the no-argument one leaves them null for the
 * setters.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 自然语言查询数据节点的大模型配置：模型和用户、系统提示词。
 */
public class QueryEntityConfig {
    private String llm;
    private String userPrompt;
    private String sysPrompt;

    public QueryEntityConfig() {
    }

    /**
     * The argument order is llm, userPrompt, sysPrompt; all three are Strings, so swapping the two
     * prompts still compiles.
     */
    public QueryEntityConfig(String llm, String userPrompt, String sysPrompt) {
        this.llm = llm;
        this.userPrompt = userPrompt;
        this.sysPrompt = sysPrompt;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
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
}
