// Host platform stand-in (GPT service): the platform's vector service (vectors and full text), over
// the vector database stand-in standin.VectorStore.
package kd.bos.gptas.adapter.vectordb.vdb.service;

import java.util.Collection;
import java.util.List;

import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import standin.VectorStore;

public class VDBServiceProxy implements VectorStoreService {
    private final String collection;

    public VDBServiceProxy(String collection) {
        this.collection = collection;
    }

    @Override
    public boolean supportVector() {
        return true;
    }

    @Override
    public boolean supportFullText() {
        return true;
    }

    @Override
    public List<Long> search(VectorQuery query) {
        float[] vector = new float[query.getQueryVector().size()];
        for (int i = 0; i < vector.length; i++) {
            vector[i] = query.getQueryVector().get(i);
        }
        return VectorStore.search(collection, query.getRepositoryIds(), vector, query.getTopK());
    }

    @Override
    public boolean exists() {
        return VectorStore.exists(collection);
    }

    @Override
    public boolean createCollection() {
        return VectorStore.createCollection(collection);
    }

    @Override
    public boolean dropCollection() {
        return VectorStore.dropCollection(collection);
    }

    @Override
    public void upsert(long id, long repositoryId, float[] vector) {
        VectorStore.upsert(collection, id, repositoryId, vector);
    }

    @Override
    public float[] get(long id) {
        return VectorStore.get(collection, id);
    }

    @Override
    public int delete(Collection<Long> ids) {
        return VectorStore.delete(collection, ids);
    }

    @Override
    public int count() {
        return VectorStore.count(collection);
    }
}
