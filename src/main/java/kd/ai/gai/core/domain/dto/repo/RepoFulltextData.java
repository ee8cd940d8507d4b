/*
 * Mutable holder for one indexed chunk. The three ids are primitive longs that read 0 until set,
 * and content reads null.
 */
package kd.ai.gai.core.domain.dto.repo;

/**
 * 全文索引中的一个分块：知识库、文件、分块 id 与内容。
 */
public class RepoFulltextData {
    private long repoId;
    private long fileId;
    /**
     * The chunk is located by chunkId together with fileId and repoId, and this class never checks
     * that the three belong together.
     */
    private long chunkId;
    private String content;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getChunkId() {
        return chunkId;
    }

    public void setChunkId(long chunkId) {
        this.chunkId = chunkId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
