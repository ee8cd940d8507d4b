package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 对话：会话的消息分页，从最新的往前翻。
 */
public class ChatService {
    /** 会话中 id 小于 lasId（为 0 时从最新开始）、内容含搜索词的消息，新的在前。 */
    public static PageResult<ChatMessageDTO> getChatMessagePage(String chatSessionId, PageQuery pageQuery) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("chatsessionid", "=", chatSessionId));
        if (pageQuery.getLasId() > 0) {
            filters.add(new QFilter("id", "<", pageQuery.getLasId()));
        }
        if (StringUtils.isNotEmpty(pageQuery.getSearchKey())) {
            filters.add(new QFilter("content", "like", "%" + pageQuery.getSearchKey() + "%"));
        }
        List<ChatMessageDTO> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_chat_message", "id,type,content,traceid,createtime",
                filters.toArray(new QFilter[0]), "id desc", pageQuery.getPageSize() + 1)) {
            list.add(new ChatMessageDTO(row.getLong("id"), row.getString("type"), row.getString("content"),
                    row.getString("traceid"), row.getDate("createtime")));
        }
        boolean hasMore = list.size() > pageQuery.getPageSize();
        return new PageResult<>(hasMore ? list.subList(0, pageQuery.getPageSize()) : list, hasMore);
    }
}
