/*
 * Switches the right-hand panel to the flow itself; the event arguments are not read.
 */
package kd.ai.gai.plugin.flow.event;

/**
 * 画布上选中了流程本身：右侧显示流程的基本信息。
 */
public class EditFlowEventHandler extends AbstractFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        getViewService().setCurrentEditFlow(true);
    }
}
