/*
 * Streams assistant output chunks to the client and accumulates them per task in the session's
 * local cache. On the final chunk it saves the accumulated text to chat history and the message
 * store, then sends a stream-done signal carrying the stored message's ids. The task id falls back
 * to the chat trace id when the context has none, and the first chunk then registers that task in
 * the flow cache. Error pushes and reference-list pushes each record a PROCESS-type message before
 * sending to the client.
 */
package kd.ai.gai.sidebar.vipknowledge.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiTagEnum;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.bos.cache.LocalMemoryCache;

import org.apache.commons.lang3.StringUtils;

public class PushMessageUtils {
    public static void pushMessage(Context context, String message, String questionId, boolean isThink, boolean end, int index) {
        String taskId = StringUtils.isBlank(context.getTaskId()) ? context.getChatTraceId() : context.getTaskId();
        LocalMemoryCache appCache = EngineCache.getLocalCache(context.getChatSessionId());
        // Thinking text and answer text go into separate buffers, so both can accumulate for the
        // same task without mixing.
        String cacheKey = isThink ? "streamThinkBuffer" + taskId : "streamBuffer" + taskId;
        String streamBuffer = (String) appCache.get(cacheKey);
        // The first chunk finds no cached buffer, so it starts from an empty string instead of
        // concatenating "null".
        streamBuffer = streamBuffer == null ? "" : streamBuffer;
        streamBuffer += message;
        appCache.put(cacheKey, streamBuffer);
        // This runs only for chunk 0 and only when the task id came from the trace id, so the
        // fallback id is bound to the flow once per stream.
        if (index == 0 && StringUtils.isBlank(context.getTaskId())) {
            FlowCacheData.putContext(context.getChatSessionId(), context.putTask(context.getFlowId(), taskId));
        }
        if (isThink) {
            PushMsgService.pushStreamThinkChat(context, taskId, context.getFlowId() + "", index, message,true, null);
        } else {
            PushMsgService.pushStreamChat(context, taskId, context.getFlowId() + "", index, message, true,null);
        }
        if (end) {
            // The full buffer is saved as one history item, and for a thinking stream the same
            // text also fills the item's third argument.
            ChatHistoryService.save(context.getChatSessionId(), 0L, Collections.singletonList(new ChatItem(1, streamBuffer, isThink ? streamBuffer : null)));
            JSONObject object = new JSONObject();
            object.put("questionId", questionId);
            // The think buffer is read by its fixed key, so a plain answer stream still stores any
            // thinking text pushed earlier for this task, or null if there was none.
            Message messageDTO = MessageService.insertMessage(context.getChatSessionId(), streamBuffer, (String) appCache.get("streamThinkBuffer" + taskId), object.toJSONString(), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES, context.getTraceId());
            // The done signal uses the message id and run id of the record just inserted, so the
            // client can link the finished stream to the stored message.
            PushMsgService.pushStreamDown(context, taskId, context.getFlowId() + "", "", messageDTO.getMessageId()+"", messageDTO.getRunId()+"");
        }
    }

    public static void pushErrorMessage(Context context, String errorCode, String msg) {
        MessageService.insertMessage(context.getChatSessionId(),msg, null, null, context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, EnableEnum.YES, context.getTraceId());
        PushMsgService.pushErrMsg(context,errorCode,msg);
    }

    public static void pushChatBottom(Context context, ContextData contextData){
        String taskId= StringUtils.isBlank(context.getTaskId()) ? context.getChatTraceId() : context.getTaskId();
        // The reference list gets the same task id as the stream, so the client can attach it to
        // that answer.
        contextData.setTaskId(taskId);
        StringBuilder builder= new StringBuilder();
        List<ContextData.Item> fileList=contextData.getFileList();
        // Each file becomes one tagged block; an item named "a" with content "u" and order 1
        // yields
        // [gaireferenceurl]<urlname>a</urlname><urlhref>u</urlhref><urlorder>1</urlorder>[/gaireferenceurl],
        // and an empty list stores an empty string.
        for (ContextData.Item item : fileList){
            builder.append("[").append(GaiTagEnum.gaireferenceurl.name()).append("]");
            builder.append("<urlname>");
            builder.append(item.getName());
            builder.append("</urlname>");
            builder.append("<urlhref>");
            builder.append(item.getContent());
            builder.append("</urlhref>");
            builder.append("<urlorder>");
            builder.append(item.getOrder());
            builder.append("</urlorder>");
            builder.append("[/").append(GaiTagEnum.gaireferenceurl.name()).append("]");
        }
        MessageService.insertMessage(context.getChatSessionId(),builder.toString(), null, null, context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, EnableEnum.YES, context.getTraceId());
        PushMsgService.pushChatBottom(context,contextData);
    }
}
