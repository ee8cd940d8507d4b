package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.util.GaiAssPictureHelper;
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

    /**
     * 智能体的一页：idList 不为空时只取其中的，按 id 排，最多 pageSize 个。
     */
    public static PageResult<Agent> getAgentPage(PageQuery pageQuery) {
        List<QFilter> filters = new ArrayList<>();
        if (pageQuery.getIdList() != null && !pageQuery.getIdList().isEmpty()) {
            filters.add(new QFilter("id", "in", pageQuery.getIdList()));
        }
        List<Agent> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_agent",
                "id,number,name,picture,bgcolor,prologue,description,filetypes,isupload,maxuploadnums",
                filters.toArray(new QFilter[0]), "id", pageQuery.getPageSize() + 1)) {
            Agent agent = new Agent();
            agent.setAgentId(row.getLong("id"));
            agent.setNumber(row.getString("number"));
            agent.setName(row.getString("name"));
            agent.setPicture(assemblyPictureWebUrl(row.getString("picture")));
            agent.setBgColor(row.getString("bgcolor"));
            agent.setPrologue(row.getString("prologue"));
            agent.setDescription(row.getString("description"));
            agent.setResources(row.getString("filetypes"));
            agent.setSupport(row.getBoolean("isupload"));
            agent.setMaxNumber(row.getInt("maxuploadnums"));
            list.add(agent);
        }
        boolean hasMore = list.size() > pageQuery.getPageSize();
        return new PageResult<>(hasMore ? list.subList(0, pageQuery.getPageSize()) : list, hasMore);
    }

    /**
     * 头像的网页地址：保存的路径中的 ${host} 换成服务的地址。
     */
    public static String assemblyPictureWebUrl(String picture) {
        return GaiAssPictureHelper.replaceHost(picture);
    }
}
