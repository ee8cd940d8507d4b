/*
 * Carries the id of the knowledge base whose vectors are to be exported.
 */
package kd.ai.gai.core.repo.entity;

/**
 * 导出文档知识库的向量：知识库 id。
 */
public class FileRepoExportVectorDataParam {
    private long repoId;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }
}
