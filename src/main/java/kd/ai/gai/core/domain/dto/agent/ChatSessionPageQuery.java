/*
 * Adds a tag list to PageQuery's paging fields; the list is stored as given, without a copy, and
 * is null until set.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * 历史会话的分页查询，可按标签过滤。
 */
public class ChatSessionPageQuery extends PageQuery {
    private List<String> tagList;

    public List<String> getTagList() {
        return tagList;
    }

    public void setTagList(List<String> tagList) {
        this.tagList = tagList;
    }
}
