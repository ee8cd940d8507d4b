package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体（gai_agent）。
 */
public class AgentService {
    /**
     * 智能体列表的一页：id 小于 lasId（为 0 时从最新开始）、名称含搜索词的，新的在前。
     */
    public static PageResult<AgentSample> getAgentSamplePage(PageQuery pageQuery) {
        List<QFilter> filters = new ArrayList<>();
        if (pageQuery.getLasId() > 0) {
            filters.add(new QFilter("id", "<", pageQuery.getLasId()));
        }
        if (StringUtils.isNotEmpty(pageQuery.getSearchKey())) {
            filters.add(new QFilter("name", "like", "%" + pageQuery.getSearchKey() + "%"));
        }
        List<AgentSample> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_agent", "id,number,name", filters.toArray(new QFilter[0]),
                "id desc", pageQuery.getPageSize() + 1)) {
            list.add(new AgentSample(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        boolean hasMore = list.size() > pageQuery.getPageSize();
        return new PageResult<>(hasMore ? list.subList(0, pageQuery.getPageSize()) : list, hasMore);
    }
}
