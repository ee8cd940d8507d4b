/*
 * Round summary with times in milliseconds from System.currentTimeMillis. RoundContext sets
 * createTime once at creation and lastUpdateTime on every save, and adds to costToken through
 * addCostToken.
 */
package kd.ai.gai.core.flow.var.round.model;

/**
 * 一轮的概况：创建时间，最后更新时间（毫秒），消耗的 token 总数。
 */
public class RoundMeta {
    private long createTime;
    private long lastUpdateTime;
    /**
     * Starts at 0 and only grows by the amounts added.
     */
    private long costToken;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getCostToken() {
        return costToken;
    }

    public void setCostToken(long costToken) {
        this.costToken = costToken;
    }
}
