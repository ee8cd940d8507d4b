/*
 * Describes one stored file and, while it is being saved, carries the content stream alongside the
 * metadata. Everything is set through setters, so a new instance has null ids, names and URLs and
 * a size of 0.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.InputStream;
import java.util.Date;

/**
 * 智能体文件（gai_file）：名称、类型、大小、地址，保存时带上文件内容。
 */
public class FileInfo {
    /**
     * A Long, so it stays null until the file has an id, unlike fileSize, which reads 0 when
     * unset.
     */
    private Long id;
    private String name;
    private String fileType;
    /**
     * Held as a long, so sizes above Integer.MAX_VALUE bytes (2147483647, about 2 GB) still fit
     * without overflow.
     */
    private long fileSize;
    private String fileUrl;
    private Date createTime;
    private String realUrl;
    private String previewUrl;
    /**
     * Marked transient, so Java serialization skips it and a deserialized copy has a null stream.
     * This class never reads or closes the stream, so closing it is up to the code that opened it.
     */
    private transient InputStream inputStream;
    private String description;
    private String source;
    private Long sourceId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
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

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }
}
