/*
 * Carries the id of the knowledge base whose chunks are to be exported.
 */
package kd.ai.gai.core.repo.entity;

/**
 * 导出文档知识库的分块：知识库 id。
 */
public class FileRepoExportChunkDataParam {
    private long repoId;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }
}
