// Host platform stand-in (GPT service): the embedding models a vector store can be made for; a model
// embeds a text into a vector of the dimension asked for (standin.EmbeddingModel).
package kd.bos.gptas.api.vector;

import standin.EmbeddingModel;

public enum DynamicEmbeddingModel {
    KINGDEE_EMBEDDING_NEW;

    public float[] embed(String text, int dimension) {
        return EmbeddingModel.embed(text, dimension);
    }
}
