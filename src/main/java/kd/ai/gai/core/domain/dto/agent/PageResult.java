/*
 * Immutable page of results. The list and hasMore are fixed at construction, but the list is kept
 * by reference and not copied.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * 一页数据，以及后面是否还有数据。
 */
public class PageResult<T> {
    private final List<T> list;
    private final boolean hasMore;

    public PageResult(List<T> list, boolean hasMore) {
        this.list = list;
        this.hasMore = hasMore;
    }

    public List<T> getList() {
        return list;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
