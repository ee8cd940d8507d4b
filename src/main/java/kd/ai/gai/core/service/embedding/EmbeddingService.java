/*
 * Turns each text into a 384-dimension vector with the platform embedding model, one call per text
 * in input order, and wraps the vectors in a Result4Embedding.
 */
package kd.ai.gai.core.service.embedding;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;

/**
 * 向量模型的调用：平台的向量模型给出文本的向量（维数 384）。
 */
public class EmbeddingService {
    private static final int DIMENSION = 384;
    public Result4Embedding embedding(List<String> texts) {
        List<float[]> vectors = new ArrayList<>();
        for (String text : texts) {
            vectors.add(DynamicEmbeddingModel.KINGDEE_EMBEDDING_NEW.embed(text, DIMENSION));
        }
        return new Result4Embedding(vectors);
    }
}
