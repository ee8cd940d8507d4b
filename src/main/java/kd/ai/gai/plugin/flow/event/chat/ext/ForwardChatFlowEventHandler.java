/*
 * Handles a forward event from the chat panel. Only the javaAction type does anything: it reads
 * two page-cache entries whose keys come from the request. Any cached client actions are replayed
 * onto the current business page, and the flow is then resumed with the cached forward message.
 */
package kd.ai.gai.plugin.flow.event.chat.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.plugin.flow.event.chat.AbstractChatFlowEventHandler;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;

public class ForwardChatFlowEventHandler extends AbstractChatFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject requestData = JSON.parseObject(eventArgs);
        // A missing type, or one that names no ForwardType constant, makes valueOf throw, so the
        // event fails before any cache is read.
        ForwardType forwardType = ForwardType.valueOf(requestData.getString("type"));
        if (ForwardType.javaAction == forwardType) {
            // 将其他页面的处理追加到当前页面
            String actionString = this.getView().getPageCache().get(requestData.getString("actionKey"));
            String forwardMsgString = this.getView().getPageCache().get(requestData.getString("forwardMsgKey"));
            String bizPageId = GaiUtils.getCurrentBizPageId(this.getView());
            // The actions go out as one sendDynamicFormAction tagged with the business page id, so
            // they run on that page and not on the chat view. An empty entry skips this step, but
            // the flow is still resumed below.
            if (StringUtils.isNotEmpty(actionString)) {
                List<Object> actionResult = (List<Object>) SerializationUtils.fromJsonString(actionString, List.class);
                Map<String, Object> arg = new HashMap<>(3);
                arg.put("pageId", bizPageId);
                arg.put("actions", actionResult);
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.addAction("sendDynamicFormAction", arg);

            }
            ForwardMessage forwardMessage = JSON.parseObject(forwardMsgString, ForwardMessage.class);
            // The forward message goes to whichever engine is active: FlowEngine.signal for the
            // new flow engine, HandlerFactory.callback otherwise.
            if (AgentServiceService.isNewFlowEngine()) {
                FlowEngine.signal(forwardMessage);
            } else {
                HandlerFactory.callback(forwardMessage);
            }
        }
    }
}
