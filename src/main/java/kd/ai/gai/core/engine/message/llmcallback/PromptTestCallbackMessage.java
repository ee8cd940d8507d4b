/*
 * Delivers a prompt-test answer to a custom control on the page that owns the running context.
 * callback looks the page up through the current session, finds the control by the key given at
 * construction and sends the data wrapped as a streamChat result. When the context, page or
 * control cannot be found, nothing is sent and no error is raised.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.Map;

import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * 提示词调试的回答去处：会话所在页面的自定义控件 controlKey；parseOutput 时回答还按提示词的输出参数给出。
 */
public class PromptTestCallbackMessage {
    /**
     * Fixed at construction; it is the key looked up on the page for every callback.
     */
    private final String controlKey;
    private String chatSessionId;
    private boolean parseOutput;

    public PromptTestCallbackMessage(String controlKey) {
        this.controlKey = controlKey;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public boolean isParseOutput() {
        return parseOutput;
    }

    public void setParseOutput(boolean parseOutput) {
        this.parseOutput = parseOutput;
    }

    /**
     * 把回答（streamChat）送到控件。
     */
    public void callback(Context context, Map<String, Object> data) {
        // A null context skips the session lookup entirely; otherwise the page is taken from the
        // current session by the context's page id.
        IFormView view = context == null ? null : SessionManager.getCurrent().getViewNoPlugin(context.getPageId());
        CustomControl control = view == null ? null : view.getControl(controlKey);
        if (control != null) {
            // Adds chatSessionId to the caller's own map before sending, so the map is changed in
            // place. The value is null if setChatSessionId was never called.
            data.put("chatSessionId", chatSessionId);
            control.setData(ResultVoHelper.buildResult(ResultActionType.streamChat.name(), data, context));
        }
    }
}
