/*
 * One metadata-repository entry for a search: the model id, a priority kept as a String, and an
 * optional label filter given by a type and a filter string. It is a plain holder with no checks.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 元数据知识库的检索配置：模型 id、优先级与标签过滤。
 */
public class MetaRepoConfig {
    private String metaId;
    /**
     * Kept as text, not a number, so any ordering by priority depends on how the reader parses it.
     */
    private String priority;
    /**
     * Defaults to false; the filter type and string are stored whatever this flag says.
     */
    private boolean enableLabelFilter;
    private String labelFilterType;
    private String labelFilterStr;

    public String getMetaId() {
        return metaId;
    }

    public void setMetaId(String metaId) {
        this.metaId = metaId;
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
