/*
 * Mutable bean for one file in a knowledge base, with numeric ids for the base and the file and
 * string values for the file's name and type.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 知识库中的文件：知识库、文件 id、文件名与类型。
 */
public class RepoFileVO {
    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long repoId;
    private long fileId;
    private String fileName;
    private String fileType;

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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
