/*
 * Stops a streaming flow run by forwarding the raw event arguments unchanged to stopStream. It
 * then sends a notice with only the fourth flag set to true.
 */
package kd.ai.gai.plugin.flow.event.debug;

import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;

/**
 * 停止响应流程事件
 *
 */
public class StopFlowDebugEventHandler extends AbstractFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        // 通知後端停止响应流程执行
        getFlowEventService().invokeEvent(FlowRequestActionType.stopStream.name(), eventArgs);
        // 前端恢复
        sendNotice(null, null, null, true);
    }
}
