package kd.ai.gai.core.engine.flow;

/**
 * 知识库检索的配置：是否重排序及重排序模型。
 */
public class RetrievalConfig {
    private Boolean reRank;
    private String rerankModelNumber;

    public Boolean isReRank() {
        return reRank;
    }

    public void setReRank(Boolean reRank) {
        this.reRank = reRank;
    }

    public String getRerankModelNumber() {
        return rerankModelNumber;
    }

    public void setRerankModelNumber(String rerankModelNumber) {
        this.rerankModelNumber = rerankModelNumber;
    }
}
