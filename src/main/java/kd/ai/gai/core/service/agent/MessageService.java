package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对话消息（gai_chat_message）的读取。
 */
public class MessageService {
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
        message.setAssistantId(row.getLong("assistantid"));
        message.setUserId(row.getLong("userid"));
        return message;
    }
}
