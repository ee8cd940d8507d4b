/*
 * Carries the retrieval settings for one general knowledge base: which knowledge-base manager
 * record and entity to search, a priority, and an optional label filter. It is a plain bean,
 * filled and read through its get/set pairs.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 通用知识库的检索配置：知识库管理（aikm_knl_manager）的 id、知识实体、优先级与标签过滤。
 */
public class UniversalRepoConfig {
    private Long kmManagerId;
    private String kmEntityNumber;
    /**
     * Priority is kept as free text; its allowed values are not enforced here.
     */
    private String priority;
    /**
     * A primitive boolean, so it is false whenever the saved data omits it.
     */
    private boolean enableLabelFilter;
    /**
     * The filter type and filter string are opaque strings here; their format is not checked by
     * this class.
     */
    private String labelFilterType;
    private String labelFilterStr;

    public Long getKmManagerId() {
        return kmManagerId;
    }

    public void setKmManagerId(Long kmManagerId) {
        this.kmManagerId = kmManagerId;
    }

    public String getKmEntityNumber() {
        return kmEntityNumber;
    }

    public void setKmEntityNumber(String kmEntityNumber) {
        this.kmEntityNumber = kmEntityNumber;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public boolean isEnableLabelFilter() {
        return enableLabelFilter;
    }

    public void setEnableLabelFilter(boolean enableLabelFilter) {
        this.enableLabelFilter = enableLabelFilter;
    }

    public String getLabelFilterType() {
        return labelFilterType;
    }

    public void setLabelFilterType(String labelFilterType) {
        this.labelFilterType = labelFilterType;
    }

    public String getLabelFilterStr() {
        return labelFilterStr;
    }

    public void setLabelFilterStr(String labelFilterStr) {
        this.labelFilterStr = labelFilterStr;
    }
}
