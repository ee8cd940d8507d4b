/*
 * Carries paging and filter input for list queries, and ChatSessionPageQuery extends it with tags.
 * All four values are set through setters.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * 分页查询：每页条数、搜索词和上一页最后一条的 id（0 为第一页）。
 */
public class PageQuery {
    /**
     * An int that reads 0 if never set. This class enforces no minimum, so any range check belongs
     * to the query code.
     */
    private int pageSize;
    private String searchKey;
    private long lasId;
    /**
     * Null until set, and stored as given without a copy.
     */
    private List<Long> idList;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public long getLasId() {
        return lasId;
    }

    public void setLasId(long lasId) {
        this.lasId = lasId;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }
}
