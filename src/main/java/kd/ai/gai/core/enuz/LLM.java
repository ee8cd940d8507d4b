/*
 * Known models, each with its provider model name and whether it is an embedding model. parse
 * accepts either the constant name or the model name.
 */
package kd.ai.gai.core.enuz;

/**
 * 模型：以枚举名作为模型编码（如知识库的向量模型）；embedding 为真的是向量模型，其余是对话模型。
 */
public enum LLM {
    AZURE_EMBEDDING_ADA_002("text-embedding-ada-002", true),
    BAIDU_EMBEDDING_V1("Embedding-V1", true),
    GPT_4O("gpt-4o", false);

    /**
     * The provider model name, such as "gpt-4o"; it is separate from the constant name returned by
     * name().
     */
    private final String name;
    private final boolean embedding;

    LLM(String name, boolean embedding) {
        this.name = name;
        this.embedding = embedding;
    }

    public String getName() {
        return name;
    }

    public boolean isEmbedding() {
        return embedding;
    }

    /** 按编码或名称取模型，未知时为 null。 */
    public static LLM parse(String value) {
        for (LLM llm : values()) {
            // Either form matches, ignoring case. For example, "GPT-4O" matches GPT_4O by model
            // name and "gpt_4o" matches by constant name; null matches nothing.
            if (llm.name().equalsIgnoreCase(value) || llm.name.equalsIgnoreCase(value)) {
                return llm;
            }
        }
        return null;
    }
}
