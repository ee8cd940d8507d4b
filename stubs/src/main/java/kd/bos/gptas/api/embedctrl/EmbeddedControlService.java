// Host platform stand-in: the embedded AI control service: shows a chat control on a page (its data
// set on the page's custom control), hands each chat to this product's chat service (GaiService.chat:
// the named skill, of the kind the control offers it, runs with the input and the page's parameters),
// keeps each round's results by its chat trace id (the chat data: the answer's text as type "1", the
// run's output as type "2" {"data": output}; the text also in the distributed cache's "promptContent"
// + chatTraceId + pageId when the chat names its page) and prints what it sends to the control
// (answers, cards, messages).
package kd.bos.gptas.api.embedctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.gptas.api.embedctrl.dto.Agent;
import kd.bos.gptas.api.embedctrl.dto.ShowStyle;
import kd.bos.gptas.api.embedctrl.dto.card.ButtonItem;
import kd.bos.gptas.api.embedctrl.dto.user.AgentParameter;
import kd.bos.id.ID;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;

public class EmbeddedControlService {
    /** The chat sessions by id: the page id, the control key, the data shown and the chat context. */
    private static final Map<String, JSONObject> SESSIONS = new ConcurrentHashMap<>();
    /** The results of each chat round by its chat trace id. */
    private static final Map<String, JSONArray> ROUNDS = new ConcurrentHashMap<>();

    public static EmbeddedControlService create() {
        return new EmbeddedControlService();
    }

    /** The host's new session: no chats. */
    public static void reset() {
        SESSIONS.clear();
        ROUNDS.clear();
    }

    /** Shows the control on the page with a new chat session. */
    public void show(IFormView view, AgentParameter agentParameter, ShowStyle showStyle) {
        JSONObject data = new JSONObject(true);
        data.put("agents", agentParameter.getAgents());
        data.put("assistantId", agentParameter.getAssistantId());
        data.put("name", agentParameter.getName());
        data.put("mountingMethod", agentParameter.getMountingMethod());
        data.put("fastQuestion", agentParameter.getFastQuestion());
        data.put("container", showStyle.getContainerKey());
        data.put("expand", showStyle.isExpand());
        data.put("height", showStyle.getHeight());
        view.setVisible(true, showStyle.getControlKey());
        open(view, showStyle.getControlKey(), data);
    }

    /** Starts a new chat session in the control that showed the session request.id. */
    public void newChat(IFormView view, String key, JSONObject request) {
        JSONObject old = request == null ? null : SESSIONS.get(request.getString("id"));
        open(view, key, old == null ? new JSONObject(true) : old.getJSONObject("data"));
    }

    private void open(IFormView view, String key, JSONObject data) {
        String id = String.valueOf(ID.genLongId());
        JSONObject session = new JSONObject();
        session.put("pageId", view.getPageId());
        session.put("key", key);
        session.put("data", data);
        session.put("context", new HashMap<String, Object>());
        SESSIONS.put(id, session);
        JSONObject shown = new JSONObject(true);
        shown.put("id", id);
        shown.putAll(data);
        ((CustomControl) view.getControl(key)).setData(shown);
    }

    /** Hands the chat to the product's chat service; the answer goes to the control. */
    public void chat(String chatSessionId, Long skillId, String input, Map<String, String> params) {
        JSONObject session = session(chatSessionId);
        JSONObject message = new JSONObject();
        message.put("skillType", skillType(session, skillId));
        message.put("skillId", String.valueOf(skillId));
        message.put("query", input);
        message.put("inputParams", params);
        JSONObject chatParams = new JSONObject();
        chatParams.put("sessionId", chatSessionId);
        chatParams.put("message", message);
        Object output = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", chatParams.toJSONString());
        String chatTraceId = String.valueOf(ID.genLongId());
        JSONArray results = new JSONArray();
        String answer = output == null ? null : text(output);
        if (output != null) {
            JSONObject data = new JSONObject();
            data.put("data", output);
            results.add(result("1", answer));
            results.add(result("2", data.toJSONString()));
        }
        ROUNDS.put(chatTraceId, results);
        String pageId = params == null ? null : params.get("pageId");
        if (pageId != null && answer != null) {
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, null).put("promptContent" + chatTraceId + pageId, answer);
        }
        Map<String, Object> context = context(session);
        context.put("chatTraceId", chatTraceId);
        context.put("taskId", chatTraceId);
        tell(session, "回答 chatTraceId=" + chatTraceId + ": " + (answer == null ? "（没有回答）" : answer));
    }

    /** The kind (AGENT, PROCESS) of the skill among the agents the control offers. */
    private static String skillType(JSONObject session, Long skillId) {
        Object agents = session.getJSONObject("data").get("agents");
        for (Object agent : agents instanceof List ? (List<?>) agents : new ArrayList<>()) {
            if (String.valueOf(skillId).equals(((Agent) agent).getId())) {
                return ((Agent) agent).getType().name();
            }
        }
        throw new IllegalArgumentException("控件没有技能 " + skillId);
    }

    /** The answer's text: an agent's message, a flow's only output, else the output as JSON. */
    private static String text(Object output) {
        Map<?, ?> map = output instanceof Map ? (Map<?, ?>) output : null;
        Object text = map == null ? output : map.containsKey("message") ? map.get("message") : map.size() == 1 ? map.values().iterator().next() : map;
        return text instanceof String ? (String) text : JSON.toJSONString(text);
    }

    private static JSONObject result(String type, String contentTag) {
        JSONObject result = new JSONObject(true);
        result.put("type", type);
        result.put("contentTag", contentTag);
        return result;
    }

    public void stop(String chatSessionId, String taskId, String flowId) {
        tell(session(chatSessionId), "停止 " + taskId);
    }

    public void sendButtonCard(String chatSessionId, String chatTraceId, List<ButtonItem> items) {
        List<String> buttons = new ArrayList<>();
        for (ButtonItem item : items) {
            buttons.add(item.getLabel() + "(" + item.getActionId() + ")");
        }
        tell(session(chatSessionId), "卡片 " + chatTraceId + " " + buttons);
    }

    public void sendMessage(String chatSessionId, String content, String chatTraceId, boolean stream, boolean done, int type) {
        tell(session(chatSessionId), "消息: " + content);
    }

    public void sendMultiMsg(String chatSessionId, String message) {
        tell(session(chatSessionId), "多条消息: " + message);
    }

    /** The session's context: its page and the last round's chat trace id and task id. */
    public Map<String, Object> getChatContext(String chatSessionId) {
        return context(session(chatSessionId));
    }

    /** The results of the round (a JSON array of {type, contentTag}); an unknown round has none. */
    public String getChatData(String chatTraceId) {
        JSONArray results = ROUNDS.get(chatTraceId);
        return results == null ? "[]" : results.toJSONString();
    }

    /** Closes the control's sessions and hides it. */
    public void close(IFormView view, String key) {
        SESSIONS.values().removeIf(s -> view.getPageId().equals(s.getString("pageId")) && key.equals(s.getString("key")));
        view.setVisible(false, key);
    }

    private static JSONObject session(String chatSessionId) {
        JSONObject session = chatSessionId == null ? null : SESSIONS.get(chatSessionId);
        if (session == null) {
            throw new IllegalArgumentException("没有对话 " + chatSessionId);
        }
        return session;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> context(JSONObject session) {
        Map<String, Object> context = (Map<String, Object>) session.get("context");
        context.put("pageId", session.getString("pageId"));
        return context;
    }

    private static void tell(JSONObject session, String line) {
        FormView view = (FormView) SessionManager.getCurrent().getView(session.getString("pageId"));
        view.say(view.label() + "." + session.getString("key") + " " + line);
    }
}
