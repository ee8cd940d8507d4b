/*
 * Resumes a flow run that is waiting on an ask-user step. It takes the pending callback cached for
 * the chat session and attaches the options the user confirmed. It then restores the session
 * context with the callback's round id and trace data, and signals the flow engine with Errors.OK.
 * The callback is removed from the cache as it is read, so a second reply for the same prompt
 * finds nothing and returns.
 */
package kd.ai.gai.plugin.flow.event.debug;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.json.FlowRuntimeParserConfig;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.util.MaaSUtils;
import kd.ai.gai.plugin.flow.event.code.AbstractCodeFlowEventHandler;
import kd.bos.dataentity.utils.StringUtils;

public class AskUserEventHandler extends AbstractCodeFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        JSONObject requestData = JSON.parseObject(eventArgs);
        String chatSessionId = requestData.getString("id");
        // A request with a blank id falls back to the handler's own chat session id.
        if(StringUtils.isBlank(chatSessionId)){
            chatSessionId = getChatSessionId();
        }
        // The key is the session id plus _ASK_USER; for example, session s1 reads entry
        // s1_ASK_USER in the cache for s1.
        String askUserCallBackStr = FlowCacheData.getAndRemoveCache(chatSessionId, chatSessionId + "_ASK_USER");
        if(StringUtils.isBlank(askUserCallBackStr)){
            return;
        }

        AskUserCallbackMessage askUserCallbackMessage = JSONObject.parseObject(askUserCallBackStr,
                AskUserCallbackMessage.class,new FlowRuntimeParserConfig());

        // A missing confirmOptions becomes an empty list, and the cast expects a JSON array of
        // strings.
        List<String> confirmOptions = (List<String>)requestData.getOrDefault("confirmOptions",new ArrayList<>(0));
        askUserCallbackMessage.setConfirmOptions(confirmOptions);

        String assistantRoundId = askUserCallbackMessage.getAssistantRoundId();
        Context context = FlowCacheData.getContext(chatSessionId);

        // The context is updated and stored back before the signal, so the engine resumes under
        // the round id of the original question.
        context.setRoundId(assistantRoundId);
        // 更新缓存中的上下文
        FlowCacheData.putContext(context.getChatSessionId(), context);
        // 设置 trace 相关上下文
        MaaSUtils.restoreTraceData(context);

        FlowEngine.signal(askUserCallbackMessage,askUserCallbackMessage, Errors.OK);
    }

}
