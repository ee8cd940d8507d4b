/*
 * Search settings for knowledge retrieval: the mode, a topK count, a similarity threshold, a
 * rerank flag and a rerank model number. The five-argument constructor takes mode, topK and
 * similarity first and the rerank pair last.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 知识库检索的配置：是否重排序及重排序模型。
 */
public class RetrievalConfig {
    /**
     * Boxed, so it is null when unset; isReRank returns this Boolean, so using it directly in a
     * condition throws NullPointerException when it is null.
     */
    private Boolean reRank;
    private String rerankModelNumber;
    private String mode;
    /**
     * topK and similarity are primitives, so the no-argument constructor leaves them at 0 and
     * 0.0f; neither setter checks the range.
     */
    private int topK;
    private float similarity;

    public RetrievalConfig() {
    }

    public RetrievalConfig(String mode, int topK, float similarity, Boolean reRank, String rerankModelNumber) {
        this.mode = mode;
        this.topK = topK;
        this.similarity = similarity;
        this.reRank = reRank;
        this.rerankModelNumber = rerankModelNumber;
    }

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

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }
}
