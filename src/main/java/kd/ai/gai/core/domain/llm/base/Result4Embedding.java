/*
 * Wraps the vectors from one embedding call; the list is stored as passed, so the caller and this
 * object share the same list.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

/**
 * 向量化的结果：每个文本一个向量，顺序同输入。
 */
public class Result4Embedding {
    private final List<float[]> vectorList;

    public Result4Embedding(List<float[]> vectorList) {
        this.vectorList = vectorList;
    }

    public List<float[]> getVectorList() {
        return vectorList;
    }
}
