/*
 * Sends results to the chat control of the page behind a Context. Each push helper builds a small
 * payload, usually an insertion-ordered map, and hands it to pushResult. pushResult finds the page
 * view in the current session, picks the control by slide environment, and wraps the payload with
 * ResultVoHelper.buildResult under a ResultActionType name. When the view cannot be found, the
 * push is dropped silently.
 */
package kd.ai.gai.core.service;

import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * 把结果推送到会话所在页面的对话控件（任务流调试是 ai_gai_gpt_flow_debug，其余是 gpt_gai）。
 */
public class PushMsgService {
    public static void pushResult(Context context, String type, Object data) {
        // Looks the page up in the current session without plugins.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(context.getPageId());
        // The message is dropped without error when there is no view.
        if (view == null) {
            return;
        }
        // A context in DEBUG_WORKFLOW pushes to ai_gai_gpt_flow_debug; every other environment
        // pushes to gpt_gai.
        String controlKey = context.getSlideenv() == SLIDEENV.DEBUG_WORKFLOW ? "ai_gai_gpt_flow_debug" : "gpt_gai";
        CustomControl control = view.getControl(controlKey);
        control.setData(ResultVoHelper.buildResult(type, data, context));
    }

    /**
     * 从其他线程把数据推送到页面的控件（页面所在的根页面 rootPageId 用于找到用户的连接）。
     */
    public static void pushWSData(String pageId, String rootPageId, String controlKey, Object data) {
        // Unlike pushResult, the data reaches the control as given, without buildResult wrapping,
        // and only pageId is used in the lookup.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (view != null) {
            CustomControl control = view.getControl(controlKey);
            control.setData(data);
        }
    }

    /**
     * 本轮回答结束（等待状态解除）。
     */
    public static void pushWaitingDone(Context context) {
        // The payload is just the chat session id, which names the session whose turn ended.
        pushResult(context, ResultActionType.waitingDone.name(), context.getChatSessionId());
    }

    /**
     * 生成 Word 的结果：成功与否及失败的说明。
     */
    public static void pushGenerateWord(Context context, boolean success, String message) {
        // LinkedHashMap keeps the keys in insertion order in the payload.
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("success", success);
        data.put("message", message);
        pushResult(context, ResultActionType.generateWord.name(), data);
    }

    /**
     * 流式回答的一个片段（第 index 段）：append 为真时接在已推送的内容之后；ext 是附带的数据。
     */
    public static void pushStreamChat(Context context, String taskId, String flowId, int index, String message, boolean append, Object ext) {
        pushResult(context, ResultActionType.streamChat.name(), streamData(taskId, flowId, index, message, append, ext));
    }

    /**
     * 流式回答中思考过程的一个片段，同 pushStreamChat。
     */
    public static void pushStreamThinkChat(Context context, String taskId, String flowId, int index, String message, boolean append, Object ext) {
        pushResult(context, ResultActionType.streamThinkChat.name(), streamData(taskId, flowId, index, message, append, ext));
    }

    /**
     * Shared by answer and thinking fragments, so both carry the same six keys in the same order.
     * For example, index 3 with append true adds that text after the content already pushed.
     */
    private static java.util.Map<String, Object> streamData(String taskId, String flowId, int index, String message, boolean append, Object ext) {
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("taskId", taskId);
        data.put("flowId", flowId);
        data.put("index", index);
        data.put("message", message);
        data.put("append", append);
        data.put("ext", ext);
        return data;
    }

    /**
     * 流式回答结束：保存后的消息 id 与运行 id。
     */
    public static void pushStreamDown(Context context, String taskId, String flowId, String message, String messageId, String runId) {
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("taskId", taskId);
        data.put("flowId", flowId);
        data.put("message", message);
        data.put("messageId", messageId);
        data.put("runId", runId);
        pushResult(context, ResultActionType.streamDown.name(), data);
    }

    /**
     * 错误消息：错误码与说明。
     */
    public static void pushErrMsg(Context context, String code, String msg) {
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("code", code);
        data.put("msg", msg);
        // The session id travels with the code and message.
        data.put("chatSessionId", context.getChatSessionId());
        pushResult(context, ResultActionType.errMsg.name(), data);
    }

    /**
     * 回答下方的卡片（如参考文件）。
     */
    public static void pushChatBottom(Context context, kd.ai.gai.core.domain.vo.ContextData contextData) {
        pushResult(context, ResultActionType.chatBottom.name(), contextData);
    }
}
