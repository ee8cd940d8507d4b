/*
 * Immutable delete condition. The fileIds array is kept by reference, so whoever holds the array
 * can still change its elements.
 */
package kd.ai.gai.core.domain.dto.repo;

/**
 * 全文检索删除条件：知识库及其中的文件。
 */
public class RepoFulltextDeleteParam {
    private final Long repoId;
    private final Long[] fileIds;

    public RepoFulltextDeleteParam(Long repoId, Long[] fileIds) {
        this.repoId = repoId;
        this.fileIds = fileIds;
    }

    public Long getRepoId() {
        return repoId;
    }

    public Long[] getFileIds() {
        return fileIds;
    }
}
