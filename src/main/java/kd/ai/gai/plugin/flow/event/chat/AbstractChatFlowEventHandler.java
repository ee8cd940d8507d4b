/*
 * Shared helpers for the chat-side workflow debug handlers. newContextWithCache builds a
 * debug-workflow Context for the current page and records its session id on the handler.
 * playgroundSetData and sendChatFlowAction push data maps to the "ai_gai_gpt_flow_debug" custom
 * control. generateTransferEventArgs marks event arguments as forwarded by setting transfer_event
 * to "true". For a forwarded event, sendChatFlowAction adds its action to the control's existing
 * actionList instead of replacing the list, so an action from a chained handler joins the actions
 * already shown.
 */
package kd.ai.gai.plugin.flow.event.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.vo.ActionVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;

import org.apache.commons.lang3.StringUtils;

/**
 * 工作流生成聊天事件处理
 */
public abstract class AbstractChatFlowEventHandler extends AbstractFlowEventHandler {

    /**
     * Key that generateTransferEventArgs writes and isTransferEvent reads; its value is the string
     * "true".
     */
    public static final String EVENT_ARG_KEY_TRANSFER_EVENT = "transfer_event";

    protected final Context newContextWithCache() {
        String rootPageId = GaiUtils.getRootPageId(this.getView());
        // Uses the DEBUG_WORKFLOW environment and the default assistant, with the root page id and
        // the current page id; the last argument is passed as null.
        Context context = Context.create(SLIDEENV.DEBUG_WORKFLOW, AssistantService.DEFAULT_ASSISTANT_ID, rootPageId, this.getView().getPageId(), this.getView().getPageId(), null);
        String chatSessionId = context.getChatSessionId();
        // Keeps the new session id on the handler, so later steps in the same handler read the new
        // session's id rather than an earlier one.
        this.setChatSessionId(chatSessionId);
        return context;
    }

    protected final void playgroundSetData(final Map<String, Object> customData) {
        CustomControl customControl = (CustomControl) this.getView().getControl("ai_gai_gpt_flow_debug");
        customControl.setData(customData);
    }

    protected final String generateTransferEventArgs(String eventArgs) {
        JSONObject requestData = new JSONObject();
        // Blank or null args start from an empty object, so null yields {"transfer_event":"true"};
        // otherwise the caller's keys are kept and the flag is added or overwritten.
        if (StringUtils.isNotBlank(eventArgs)) {
            requestData = JSON.parseObject(eventArgs);
        }
        requestData.put(EVENT_ARG_KEY_TRANSFER_EVENT, Boolean.TRUE.toString());

        return requestData.toJSONString();
    }

    /**
     * 发送动作消息
     */
    protected final void sendChatFlowAction(String eventArgs, ActionVO actionVO) {
        CustomControl customControl = (CustomControl) this.getView().getControl("ai_gai_gpt_flow_debug");
        List<ActionVO> currentActionList = new ArrayList<>(1);
        // Only forwarded events keep earlier actions; for any other event the list holds just the
        // new action, replacing what the control showed.
        if (isTransferEvent(eventArgs)) {
            // 转发事件时保留控件中已有的动作
            Object viewState = this.getView().getService(IClientViewProxy.class).getViewState("ai_gai_gpt_flow_debug");
            if (viewState instanceof Map && ((Map) viewState).containsKey("actionList")) {
                List<ActionVO> oldActionList = (List) ((Map) viewState).get("actionList");
                // Copies the view-state list so that adding the new action does not change it.
                currentActionList = new ArrayList<>(oldActionList);
            }
        }
        currentActionList.add(actionVO);
        Map<String, Object> dataMap = new HashMap();
        dataMap.put("time", System.currentTimeMillis() + "");
        dataMap.put("actionList", currentActionList);
        customControl.setData(dataMap);
    }

    private boolean isTransferEvent(String eventArgs) {
        // Blank args are never forwarded events; otherwise the flag counts only if
        // Boolean.parseBoolean accepts its value, which is "true" in any letter case.
        return StringUtils.isNotBlank(eventArgs) && Boolean.parseBoolean(JSON.parseObject(eventArgs).getString(EVENT_ARG_KEY_TRANSFER_EVENT));
    }

}
