/*
 * Holds the exported vectors of one knowledge base together with the collection they came from,
 * keyed by chunk id.
 */
package kd.ai.gai.core.repo.entity;

import java.util.Map;

/**
 * 导出的向量：所在集合、知识库，以及分块 id -> 向量。
 */
public class FileRepoVectorExportData {
    private String collectionName;
    private long repoId;
    /**
     * The map and its arrays are kept by reference exactly as set.
     */
    private Map<Long, float[]> vectors;

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public Map<Long, float[]> getVectors() {
        return vectors;
    }

    public void setVectors(Map<Long, float[]> vectors) {
        this.vectors = vectors;
    }
}
