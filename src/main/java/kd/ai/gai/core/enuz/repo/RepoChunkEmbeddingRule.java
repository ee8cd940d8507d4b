/*
 * Bounds the chunk size allowed for an embedding model under a chunking strategy. parse finds the
 * rule for a given model and strategy pair.
 */
package kd.ai.gai.core.enuz.repo;

import kd.ai.gai.core.enuz.LLM;

/**
 * 向量模型在某分块策略下允许的分块最大长度范围。
 */
public enum RepoChunkEmbeddingRule {
    AZURE_ADA_002_IDENTIFIER(LLM.AZURE_EMBEDDING_ADA_002, RepoChunkStrategy.IDENTIFIER, 100, 8000),
    BAIDU_V1_IDENTIFIER(LLM.BAIDU_EMBEDDING_V1, RepoChunkStrategy.IDENTIFIER, 100, 384);

    private final LLM llm;
    private final RepoChunkStrategy strategy;
    private final int minSize;
    private final int maxSize;

    RepoChunkEmbeddingRule(LLM llm, RepoChunkStrategy strategy, int minSize, int maxSize) {
        this.llm = llm;
        this.strategy = strategy;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** 模型与策略的规则，没有时为 null。 */
    public static RepoChunkEmbeddingRule parse(LLM llm, RepoChunkStrategy strategy) {
        for (RepoChunkEmbeddingRule r : values()) {
            // Both model and strategy must match by identity. With the rows above,
            // BAIDU_EMBEDDING_V1 with IDENTIFIER gives 100 to 384, while any other pair gives null
            // and so has no bounds.
            if (r.llm == llm && r.strategy == strategy) {
                return r;
            }
        }
        return null;
    }
}
