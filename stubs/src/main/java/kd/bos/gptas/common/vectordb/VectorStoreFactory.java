// Host platform stand-in (GPT service): makes the vector store of an embedding model, or of a named
// collection (the platform's vector service, standin.VectorStore, one collection a store).
package kd.bos.gptas.common.vectordb;

import kd.bos.gptas.adapter.vectordb.vdb.service.VDBServiceProxy;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

public class VectorStoreFactory {
    public static VectorStoreService create(DynamicEmbeddingModel model) {
        return new VDBServiceProxy(model.name());
    }

    public static VectorStoreService create(String collection) {
        return new VDBServiceProxy(collection);
    }
}
