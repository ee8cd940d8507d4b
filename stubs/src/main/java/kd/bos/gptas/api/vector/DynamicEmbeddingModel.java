// Host platform stand-in (GPT service): the embedding models a vector store can be made for.
package kd.bos.gptas.api.vector;

public enum DynamicEmbeddingModel {
    KINGDEE_EMBEDDING_NEW
}
