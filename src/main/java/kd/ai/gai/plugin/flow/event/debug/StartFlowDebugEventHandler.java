/*
 * Starts a debug session: it sends a notice with true as the first flag, switches the view service
 * to the chat flow, and dispatches refreshChat with empty arguments.
 */
package kd.ai.gai.plugin.flow.event.debug;

import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;

/**
 * 启动会话通知
 *
 */
public class StartFlowDebugEventHandler extends AbstractFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        sendNotice(true, null, false, null);
        getViewService().setChatFlow();
        // 刷新会话
        getFlowEventService().invokeEvent(FlowRequestActionType.refreshChat.name(), "");
    }
}
