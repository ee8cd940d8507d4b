/*
 * Round-trip record for a file uploaded in a chat. The same object carries the client's name,
 * size, type and URL in, then carries the saved ids and URLs back out. All fields are set through
 * setters.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 对话中上传的文件：对话控件发来名称、大小、类型和地址，保存后回送文件 id 与地址。
 */
public class FileMetadata {
    /**
     * id and fileId are two separate string ids with independent setters. Nothing here keeps them
     * in step, so code must set each one it needs.
     */
    private String id;
    private String fileId;
    private String name;
    /**
     * The only primitive field, so a missing size reads 0 rather than null.
     */
    private long fileSize;
    private String fileType;
    private String fileUrl;
    /**
     * realUrl and previewUrl start out null and have no link to fileUrl; setting one does not fill
     * the others.
     */
    private String realUrl;
    private String previewUrl;
    private String purpose;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
