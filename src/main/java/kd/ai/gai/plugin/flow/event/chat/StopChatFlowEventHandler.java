/*
 * Stops the running debug round. It looks up the session's cached context and the round context,
 * chosen by debugRoundId when one is given and otherwise the current round. It marks that round
 * stopped, stops the chat in the flow engine, notifies the client and unlocks flow editing. A null
 * session id or a null round context logs an error and returns before anything is stopped or
 * unlocked.
 */
package kd.ai.gai.plugin.flow.event.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.flow.var.round.RoundContext;

import org.apache.commons.lang3.StringUtils;

public class StopChatFlowEventHandler extends AbstractChatFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject requestJson = JSON.parseObject(eventArgs);
        String debugRoundId = requestJson.getString("debugRoundId");
        String chatSessionId = this.getChatSessionId();
        if (chatSessionId == null) {
            log.error("stopChatFlowEventHandler: chatSessionId is null");
            return;
        }
        Context context = FlowCacheData.getContext(chatSessionId);
        RoundContext roundContext;
        // A flow id of 0 is passed as an empty string; any other id is passed as its decimal text,
        // so 123 gives "123".
        String flowId = context.getFlowId() == 0 ? "" : ("" + context.getFlowId());

        // A blank debugRoundId selects the current round; otherwise that specific round is
        // restored.
        if (StringUtils.isBlank(debugRoundId)) {
            roundContext = RoundContext.getOrRestoreFromCurrentThread(chatSessionId);
        } else {
            roundContext = RoundContext.getOrRestoreFromCurrentThread(chatSessionId, debugRoundId);
        }
        if (roundContext == null) {
            log.error("stopChatFlowEventHandler: roundContext is null");
            return;
        }
        // 标记当前轮次停止
        roundContext.stop();

        // Runs after the round is marked stopped, with an empty second argument and the flow id
        // text.
        FlowEngine.stopChat(context, "", flowId);
        sendNotice(null, null, null, true);

        // 流程停止执行，解锁工作流编辑
        this.getFlowEventService().invokeEvent(FlowRequestActionType.unlockFlowEdit.name(), "");
    }

}
