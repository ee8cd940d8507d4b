/*
 * Ends a debug session: it sends a notice with false as the first flag, switches the view service
 * back to the edit flow, and dispatches unlockFlowEdit with empty arguments.
 */
package kd.ai.gai.plugin.flow.event.debug;

import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;

/**
 * 停止会话通知
 *
 */
public class QuitFlowDebugEventHandler extends AbstractFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        sendNotice(false, null, false, null);
        getViewService().setCurrentEditFlow();
        // 解锁流程编辑
        getFlowEventService().invokeEvent(FlowRequestActionType.unlockFlowEdit.name(), "");
    }
}
