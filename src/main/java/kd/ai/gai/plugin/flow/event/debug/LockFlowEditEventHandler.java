/*
 * Puts the flow editor into a locked, read-only state. If the form is not already in VIEW status,
 * the current status name is saved in the page cache under origin_operation_status, and both the
 * show parameter and the view are switched to VIEW. The flow is then locked, the bar_modify
 * control is disabled, and sendFileTypeControl is called with true.
 */
package kd.ai.gai.plugin.flow.event.debug;

import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;
import kd.bos.bill.OperationStatus;

/**
 * 流程锁定事件
 *
 */
public class LockFlowEditEventHandler extends AbstractFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        // Saving only when not already VIEW keeps a repeated lock from overwriting the saved
        // status with VIEW.
        if (getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
            getView().getPageCache().put("origin_operation_status", getView().getFormShowParameter().getStatus().name());
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            // Re-caches the show parameter after its status changed, so the VIEW status set just
            // before is kept.
            getView().cacheFormShowParameter();
            getView().setStatus(OperationStatus.VIEW);
        }
        getViewService().lockFlow();
        getView().setEnable(false, "bar_modify");
        sendFileTypeControl(true);
    }
}
