/*
 * Mutable search input filled through setters. Because size is an int, it reads 0 when never set,
 * which puts an unset size into the no-limit case.
 */
package kd.ai.gai.core.domain.dto.repo;

/**
 * 全文检索：在知识库 repoId 中找内容含 query 的分块，最多 size 个（不大于 0 时不限）。
 */
public class RepoQueryParam {
    private long repoId;
    private String query;
    private int size;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
