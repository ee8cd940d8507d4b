/*
 * Mutable bean for what a skill accepts as uploads: the allowed file types, whether upload is on,
 * a count limit, and separate size limits for pictures and other files.
 */
package kd.ai.gai.core.domain.vo;

/**
 * 技能可上传的资源：文件类型（逗号分隔）、是否支持上传、最多个数，图片和其他文件的大小上限（MB）。
 */
public class ResourceVO {
    /**
     * All allowed file types are kept together in one comma-separated string.
     */
    private String resources;
    /**
     * Boolean and Integer here read as null when unset, unlike the two int size limits, which
     * default to 0.
     */
    private Boolean support;
    private Integer maxNumber;
    private int otherMaxSzie;
    private int picMaxSize;

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public Boolean getSupport() {
        return support;
    }

    public void setSupport(Boolean support) {
        this.support = support;
    }

    public Integer getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(Integer maxNumber) {
        this.maxNumber = maxNumber;
    }

    public int getOtherMaxSzie() {
        return otherMaxSzie;
    }

    public void setOtherMaxSzie(int otherMaxSzie) {
        this.otherMaxSzie = otherMaxSzie;
    }

    public int getPicMaxSize() {
        return picMaxSize;
    }

    public void setPicMaxSize(int picMaxSize) {
        this.picMaxSize = picMaxSize;
    }
}
