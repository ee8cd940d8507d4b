/*
 * Chunking strategies, each holding the string stored in the chunk strategy field.
 */
package kd.ai.gai.core.enuz.repo;

/**
 * 知识库分块策略（字段 chunk_strategy 的取值）。
 */
public enum RepoChunkStrategy {
    /** 按标识符分块，每块不超过分块最大长度 */
    IDENTIFIER("identifier");

    private final String type;

    RepoChunkStrategy(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
