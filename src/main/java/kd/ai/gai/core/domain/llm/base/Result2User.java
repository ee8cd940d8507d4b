/*
 * Holds one model reply as its text and the token count it cost; both are set once in the
 * constructor and only read afterwards.
 */
package kd.ai.gai.core.domain.llm.base;

/**
 * 大模型的回答：回答的内容与消耗的 token 数。
 */
public class Result2User {
    private String content;
    private int costToken;

    public Result2User(String content, int costToken) {
        this.content = content;
        this.costToken = costToken;
    }

    public String getContent() {
        return content;
    }

    public int getCostToken() {
        return costToken;
    }
}
