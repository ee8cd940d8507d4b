// Host platform stand-in (GPT service): a vector search: the text, its vector, the repositories and how many hits.
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

public class VectorQuery {
    private int topK;
    private String queryText;
    private List<String> repositoryIds;
    private List<Float> queryVector;

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public List<String> getRepositoryIds() {
        return repositoryIds;
    }

    public void setRepositoryIds(List<String> repositoryIds) {
        this.repositoryIds = repositoryIds;
    }

    public List<Float> getQueryVector() {
        return queryVector;
    }

    public void setQueryVector(List<Float> queryVector) {
        this.queryVector = queryVector;
    }
}
