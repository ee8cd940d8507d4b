/*
 * Reads and writes chat messages in gai_chat_message. Both insert variants fill a new row through
 * one shared helper, which sets the common columns and saves the row, and then read the id back
 * from it. The skill variant first adds think content, extension info and the skill id. history
 * rebuilds past question and answer rounds for model memory, and getAgentMessage looks up one
 * message of a trace by type.
 */
package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对话消息（gai_chat_message）的读取与记录。
 */
public class MessageService {
    /**
     * 记下一条消息（用户为空时是当前用户，助手为空时为 0），返回消息 id。
     */
    public static long insertMessage(String chatSessionId, String content, String traceId, Long assistantId, Long userId,
            ChatMessageTypeEnum type, EnableEnum enable) {
        // The id is read from the row after the save inside insert.
        return insert(BusinessDataServiceHelper.newDynamicObject("gai_chat_message"), chatSessionId, content, traceId, assistantId, userId, type, enable).getLong("id");
    }

    /**
     * 记下当前用户会话中技能的一条消息，连同思考过程和扩展信息（JSON），返回这条消息。
     */
    public static Message insertMessage(String chatSessionId, String content, String thinkContent, String extInfo, Skill skill,
            ChatMessageTypeEnum type, EnableEnum enable, String traceId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_chat_message");
        row.set("thinkcontent", thinkContent);
        row.set("extinfo", extInfo);
        // No skill leaves skillid null. Assistant and user are passed as null, so insert stores 0
        // and the current user.
        row.set("skillid", skill == null ? null : skill.getId());
        insert(row, chatSessionId, content, traceId, null, null, type, enable);
        Message message = new Message();
        message.setId(row.getLong("id"));
        message.setChatSessionId(chatSessionId);
        message.setTraceId(traceId);
        message.setContent(content);
        // Only id, session, trace and content are filled in; think content, extension info and
        // skill stay on the stored row only.
        return message;
    }

    private static DynamicObject insert(DynamicObject row, String chatSessionId, String content, String traceId, Long assistantId, Long userId,
            ChatMessageTypeEnum type, EnableEnum enable) {
        row.set("chatsessionid", chatSessionId);
        row.set("content", content);
        row.set("traceid", traceId);
        row.set("assistantid", assistantId == null ? 0L : assistantId);
        row.set("userid", userId == null ? RequestContext.get().getCurrUserId() : userId);
        row.set("type", type.getCode());
        row.set("enable", enable.getKeyStr());
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * 会话最近 rounds 轮（一个提问和它的回答为一轮）的消息，早的在前，给模型作记忆；会话最后一条是刚记下的提问时不算在内。
     * rounds 不大于 0 时没有。
     */
    public static List<kd.ai.mindstack.data.message.Message> history(String chatSessionId, int rounds) {
        // Only user and assistant rows of the session are read, ordered by id, so other message
        // types never enter the memory.
        DynamicObjectCollection rows = QueryServiceHelper.query("gai_chat_message", "type,content", new QFilter[]{
                new QFilter("chatsessionid", "=", chatSessionId),
                new QFilter("type", "in", Arrays.asList(ChatMessageTypeEnum.USER.getCode(), ChatMessageTypeEnum.ASSISTANT.getCode()))}, "id");
        // A trailing user row is the question just recorded and is left out. For example, rows U1
        // A1 U2 give count 2.
        int count = !rows.isEmpty() && ChatMessageTypeEnum.USER.getCode().equals(rows.get(rows.size() - 1).getString("type")) ? rows.size() - 1 : rows.size();
        List<List<kd.ai.mindstack.data.message.Message>> turns = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            boolean user = ChatMessageTypeEnum.USER.getCode().equals(rows.get(i).getString("type"));
            // Each user row opens a new round and assistant rows join the latest one. Assistant
            // rows that come before any user row form their own round.
            if (user || turns.isEmpty()) {
                turns.add(new ArrayList<>());
            }
            turns.get(turns.size() - 1).add(new kd.ai.mindstack.data.message.Message(
                    user ? kd.ai.mindstack.data.message.Message.Type.USER : kd.ai.mindstack.data.message.Message.Type.AI, rows.get(i).getString("content")));
        }
        List<kd.ai.mindstack.data.message.Message> messages = new ArrayList<>();
        // Keeps the last rounds rounds. For example, rounds U1A1 and U2A2A3 with rounds 1 give U2
        // A2 A3. A value of zero or below gives an empty list, and a value beyond the count gives
        // all rounds.
        turns.subList(Math.max(0, turns.size() - Math.max(0, rounds)), turns.size()).forEach(messages::addAll);
        return messages;
    }

    /** 一次对话（trace）中指定类型的消息，没有时为 null。 */
    public static Message getAgentMessage(String traceId, ChatMessageTypeEnum type) {
        DynamicObject row = QueryServiceHelper.queryOne("gai_chat_message", "id,chatsessionid,traceid,content,assistantid,userid",
                new QFilter[]{new QFilter("traceid", "=", traceId), new QFilter("type", "=", type.getCode())});
        if (row == null) {
            return null;
        }
        Message message = new Message();
        message.setId(row.getLong("id"));
        message.setChatSessionId(row.getString("chatsessionid"));
        message.setTraceId(row.getString("traceid"));
        message.setContent(row.getString("content"));
        // The assistant and user ids are taken from the row; insertMessage stores 0 for a missing
        // assistant.
        message.setAssistantId(row.getLong("assistantid"));
        message.setUserId(row.getLong("userid"));
        return message;
    }
}
