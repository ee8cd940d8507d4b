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
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(context.getPageId());
        if (view == null) {
            return;
        }
        String controlKey = context.getSlideenv() == SLIDEENV.DEBUG_WORKFLOW ? "ai_gai_gpt_flow_debug" : "gpt_gai";
        CustomControl control = view.getControl(controlKey);
        control.setData(ResultVoHelper.buildResult(type, data, context));
    }

    /**
     * 从其他线程把数据推送到页面的控件（页面所在的根页面 rootPageId 用于找到用户的连接）。
     */
    public static void pushWSData(String pageId, String rootPageId, String controlKey, Object data) {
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
        pushResult(context, ResultActionType.waitingDone.name(), context.getChatSessionId());
    }

    /**
     * 生成 Word 的结果：成功与否及失败的说明。
     */
    public static void pushGenerateWord(Context context, boolean success, String message) {
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("success", success);
        data.put("message", message);
        pushResult(context, ResultActionType.generateWord.name(), data);
    }
}
