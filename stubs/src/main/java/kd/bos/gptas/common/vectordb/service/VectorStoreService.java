// Host platform stand-in (GPT service): a vector store (one collection): what it supports, its
// search, and its vectors kept by id, each in the repository it belongs to.
package kd.bos.gptas.common.vectordb.service;

import java.util.Collection;
import java.util.List;

import kd.bos.gptas.common.vectordb.model.VectorQuery;

public interface VectorStoreService {
    boolean supportVector();

    boolean supportFullText();

    /** The ids of the nearest vectors of the query's repositories, nearest first. */
    List<Long> search(VectorQuery query);

    boolean exists();

    /** Creates the empty collection; false when it is there already. */
    boolean createCollection();

    boolean dropCollection();

    void upsert(long id, long repositoryId, float[] vector);

    /** The vector of an id, or null. */
    float[] get(long id);

    /** Deletes the vectors of these ids; the number deleted. */
    int delete(Collection<Long> ids);

    int count();
}
