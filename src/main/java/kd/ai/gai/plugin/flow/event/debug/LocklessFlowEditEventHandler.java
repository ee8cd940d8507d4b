/*
 * Reverses the lock handler. While the form is in VIEW status, the status name saved under
 * origin_operation_status is read back and applied to the show parameter and the view. Then
 * lockFlow is called, bar_modify is enabled and sendFileTypeControl is called with false.
 */
package kd.ai.gai.plugin.flow.event.debug;

import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;
import kd.bos.bill.OperationStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程解锁事件
 *
 */
public class LocklessFlowEditEventHandler extends AbstractFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {

        if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            String originOperationStatus = getView().getPageCache().get("origin_operation_status");
            // With no saved name, for example when the form was already VIEW at lock time, the
            // form stays in VIEW.
            if (StringUtils.isNotBlank(originOperationStatus)) {
                // valueOf needs the exact enum constant name, which the lock handler stores
                // through name().
                OperationStatus operationStatus = OperationStatus.valueOf(originOperationStatus);
                getView().getFormShowParameter().setStatus(operationStatus);
                getView().cacheFormShowParameter();
                getView().setStatus(operationStatus);
            }
        }

        getViewService().lockFlow();
        getView().setEnable(true, "bar_modify");
        sendFileTypeControl(false);
    }
}
