// Host platform stand-in (GPT service): a vector store: what it supports and its search.
package kd.bos.gptas.common.vectordb.service;

import java.util.List;

import kd.bos.gptas.common.vectordb.model.VectorQuery;

public interface VectorStoreService {
    boolean supportVector();

    boolean supportFullText();

    /** The ids of the nearest vectors of the query's repositories, nearest first. */
    List<Long> search(VectorQuery query);
}
