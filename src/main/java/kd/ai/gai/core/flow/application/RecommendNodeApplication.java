package kd.ai.gai.core.flow.application;

/**
 * 推荐问题的生成。
 */
public class RecommendNodeApplication {
    /**
     * 按问答知识库推荐时，问题与答案的默认相似度下限。
     */
    public static final Float DEFAULT_SIMILARITY = 0.8f;
}
