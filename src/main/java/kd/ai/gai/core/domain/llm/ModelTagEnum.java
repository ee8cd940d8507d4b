/*
 * Names the model service tags that code can look for, each tied to the tagKey string stored with
 * the service.
 */
package kd.ai.gai.core.domain.llm;

/**
 * 模型服务的标签（aicc_service 的 modelTags 中的 tagKey）：支持输出推理内容。
 */
public enum ModelTagEnum {
    REASONING_CONTENT("reasoning_content");

    private final String tagKey;

    ModelTagEnum(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagKey() {
        return tagKey;
    }
}
