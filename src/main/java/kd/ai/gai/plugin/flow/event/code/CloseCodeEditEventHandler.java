/*
 * Closes the flow designer's code editor panel through the view service, passing false; the event
 * arguments are ignored.
 */
package kd.ai.gai.plugin.flow.event.code;

import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;

/**
 * 关闭代码编辑器事件处理类
 */
public class CloseCodeEditEventHandler extends AbstractFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        getViewService().tryCloseCodeEditFlex(false);
    }
}
