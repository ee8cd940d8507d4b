/*
 * Plain bean for one text chunk, tied to its repository and file by their ids.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 知识库文件的一个分块（gai_text_chunk）：id，所属知识库与文件，序号，内容。
 */
public class Chunk {
    private long id;
    private long repoId;
    private long fileId;
    /**
     * Sequence number within the file; it is primitive, so an unset value reads as 0.
     */
    private int seq;
    private String content;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
