/*
 * Reads and writes chat data for sessions. Message and session histories are paged newest first,
 * fetching one extra row to detect further pages. saveChatMessage creates the gai_chat_session row
 * the first time a message is recorded for a session. Cancellation makes no database change; it
 * puts a flag into FlowCacheData under the session id.
 */
package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionPageQuery;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 对话：会话的消息分页（从最新的往前翻），历史会话，反馈，取消运行。
 */
public class ChatService {
    /** 会话中 id 小于 lasId（为 0 时从最新开始）、内容含搜索词的消息，新的在前。 */
    public static PageResult<ChatMessageDTO> getChatMessagePage(String chatSessionId, PageQuery pageQuery) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("chatsessionid", "=", chatSessionId));
        // lasId is the id of the oldest message already shown; only smaller ids follow because
        // results are sorted by id descending.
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

    /**
     * 取消会话中正在运行的智能体（runId 为 0 时是全部）：运行中的任务流看到取消标志后停止。
     */
    public static void agentCancel(String chatSessionId, long runId) {
        // The run id is stored as text under the flowCancelled key, so a runId of 0 is stored as
        // "0".
        kd.ai.gai.core.engine.FlowCacheData.putCache(chatSessionId, "flowCancelled", String.valueOf(runId));
    }

    /**
     * 会话是否开启了报告编辑。
     */
    public static boolean getChatSessionEnableReportEdit(String chatSessionId) {
        DynamicObject row = QueryServiceHelper.queryOne("gai_chat_session", "enablereportedit",
                new QFilter[]{new QFilter("chatsessionid", "=", chatSessionId)});
        // A session with no row counts as not enabled.
        return row != null && row.getBoolean("enablereportedit");
    }

    /**
     * 当前用户在助手下的历史会话（未删除的）：id 小于 lasId（为 0 时从最新开始）、标题含搜索词、带任一标签的，新的在前。
     */
    public static PageResult<ChatSessionDTO> getChatSessionPage(ChatSessionPageQuery pageQuery, long assistantId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("assistantid", "=", assistantId));
        // Results are always limited to the current request user, so this query never returns
        // another user's sessions.
        filters.add(new QFilter("userid", "=", RequestContext.get().getCurrUserId()));
        // Only sessions whose enable flag equals the YES key are listed; this is how deleted
        // sessions are kept out.
        filters.add(new QFilter("enable", "=", EnableEnum.YES.getKeyStr()));
        if (pageQuery.getLasId() > 0) {
            filters.add(new QFilter("id", "<", pageQuery.getLasId()));
        }
        if (StringUtils.isNotEmpty(pageQuery.getSearchKey())) {
            filters.add(new QFilter("name", "like", "%" + pageQuery.getSearchKey() + "%"));
        }
        if (pageQuery.getTagList() != null && !pageQuery.getTagList().isEmpty()) {
            // Tags are matched with in, so a session carrying any one of the given tags is
            // included.
            filters.add(new QFilter("tags", "in", pageQuery.getTagList()));
        }
        List<ChatSessionDTO> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_chat_session", "id,chatsessionid,name,createtime",
                filters.toArray(new QFilter[0]), "id desc", pageQuery.getPageSize() + 1)) {
            list.add(new ChatSessionDTO(row.getLong("id"), row.getString("chatsessionid"), row.getString("name"), row.getDate("createtime")));
        }
        boolean hasMore = list.size() > pageQuery.getPageSize();
        return new PageResult<>(hasMore ? list.subList(0, pageQuery.getPageSize()) : list, hasMore);
    }

    /**
     * 侧边栏、助手与智能体预览的对话记下一条消息，带本轮的跟踪 id（会话的第一条消息前先记下会话：助手、用户、时间，名称取这条提问）；
     * 返回消息 id。其他对话不记，为 0。
     */
    public static long saveChatMessage(Context context, String content, ChatMessageTypeEnum type) {
        SLIDEENV env = context.getSlideenv();
        // Any environment other than MAIN, ASSISTANT or AGENT returns 0 without touching the
        // database, which is why callers may receive a zero message id.
        if (env != SLIDEENV.MAIN && env != SLIDEENV.ASSISTANT && env != SLIDEENV.AGENT) {
            return 0L;
        }
        // The session row is created only when none exists for this id, and its name is the
        // content of the first message recorded, for example the user's first question.
        if (!QueryServiceHelper.exists("gai_chat_session", new QFilter[]{new QFilter("chatsessionid", "=", context.getChatSessionId())})) {
            DynamicObject session = BusinessDataServiceHelper.newDynamicObject("gai_chat_session");
            session.set("chatsessionid", context.getChatSessionId());
            session.set("name", content);
            session.set("enable", EnableEnum.YES.getKeyStr());
            session.set("assistantid", context.getAssistantId());
            session.set("userid", context.getUserId());
            session.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{session});
        }
        // The message is stamped with the context's chat trace id, which ties it to the current
        // run.
        return MessageService.insertMessage(context.getChatSessionId(), content, context.getChatTraceId(), context.getAssistantId(),
                context.getUserId(), type, EnableEnum.YES);
    }

    /**
     * 记下用户对回答的反馈（gai_chat_msg_feedback），返回带记录 id 的反馈。
     */
    public static Feedback reportUserFeedback(Context context, Feedback feedback) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_chat_msg_feedback");
        row.set("chatsessionid", context.getChatSessionId());
        // The assistant id is converted to a string before it is set on the feedback row.
        row.set("assistantid", String.valueOf(context.getAssistantId()));
        row.set("content", feedback.getContent());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // The primary key is read after the save and copied into the passed feedback, which is
        // returned as the same object.
        feedback.setId((Long) row.getPkValue());
        return feedback;
    }
}
