package kd.ai.gai.core.service.vdb;

import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import standin.VectorStore;

/**
 * 平台向量服务：每个向量模型与距离类型一个集合。
 */
public class VDBServiceManager {
    private final String collectionName;

    private VDBServiceManager(String collectionName) {
        this.collectionName = collectionName;
    }

    public static VDBServiceManager getStore(LLM llm, VectorMetricType metricType) {
        return new VDBServiceManager(MilvusService.collectionName(llm, metricType));
    }

    public void add(long id, long repoId, float[] vector) {
        VectorStore.upsert(collectionName, id, repoId, vector);
    }

    public boolean delByIdList(List<Long> ids) {
        VectorStore.delete(collectionName, ids);
        return true;
    }
}
