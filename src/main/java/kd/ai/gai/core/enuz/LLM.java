package kd.ai.gai.core.enuz;

/**
 * 模型：以枚举名作为模型编码（如知识库的向量模型）。
 */
public enum LLM {
    AZURE_EMBEDDING_ADA_002("text-embedding-ada-002"),
    BAIDU_EMBEDDING_V1("Embedding-V1");

    private final String name;

    LLM(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** 按编码或名称取模型，未知时为 null。 */
    public static LLM parse(String value) {
        for (LLM llm : values()) {
            if (llm.name().equalsIgnoreCase(value) || llm.name.equalsIgnoreCase(value)) {
                return llm;
            }
        }
        return null;
    }
}
