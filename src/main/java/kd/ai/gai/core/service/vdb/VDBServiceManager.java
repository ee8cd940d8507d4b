/*
 * Wraps the platform vector store for one collection. getStore derives the collection name from
 * the vector model and distance metric, so each combination uses its own collection, and add and
 * delByIdList act only on that collection.
 */
package kd.ai.gai.core.service.vdb;

import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

/**
 * 平台向量服务：每个向量模型与距离类型一个集合。
 */
public class VDBServiceManager {
    private final VectorStoreService store;

    private VDBServiceManager(String collectionName) {
        // A new store service is created for every manager, and getStore builds a new manager on
        // each call.
        this.store = VectorStoreFactory.create(collectionName);
    }

    public static VDBServiceManager getStore(LLM llm, VectorMetricType metricType) {
        return new VDBServiceManager(MilvusService.collectionName(llm, metricType));
    }

    public void add(long id, long repoId, float[] vector) {
        // Upserts, so adding an id that already exists in the collection replaces its vector and
        // repository id.
        store.upsert(id, repoId, vector);
    }

    public boolean delByIdList(List<Long> ids) {
        // Returns true whenever delete returns without throwing; any exception from the store
        // propagates to the caller.
        store.delete(ids);
        return true;
    }
}
