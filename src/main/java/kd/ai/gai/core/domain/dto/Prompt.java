package kd.ai.gai.core.domain.dto;

/**
 * 提示词记录（gai_prompt）：id 和带入对话历史的轮数。
 */
public class Prompt {
    private long id;
    private int remembercount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRemembercount() {
        return remembercount;
    }

    public void setRemembercount(int remembercount) {
        this.remembercount = remembercount;
    }
}
