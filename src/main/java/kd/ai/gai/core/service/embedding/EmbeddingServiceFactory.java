/*
 * Hands out a new EmbeddingService on every call.
 */
package kd.ai.gai.core.service.embedding;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * 按向量模型与距离类型取向量化服务。
 */
public class EmbeddingServiceFactory {
    public static EmbeddingService getExecutor(LLM llm, VectorMetricType metricType) {
        return new EmbeddingService();
    }
}
