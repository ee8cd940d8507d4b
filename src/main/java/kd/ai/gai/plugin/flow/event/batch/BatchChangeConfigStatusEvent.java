/*
 * Opens or collapses the designer's parameter configuration area from the record's config area
 * status; the event runs only when that status equals the OPEN or CLOSE value.
 */
package kd.ai.gai.plugin.flow.event.batch;

import kd.ai.gai.core.flow.condition.Enum.ConfigAreaStatus;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ViewService;

/**
 * 修改参数配置区状态
 */
public class BatchChangeConfigStatusEvent extends BatchEvent {
    @Override
    boolean validate() {
        String configAreaStatus = operationRecord.getConfigAreaStatus();
        return ConfigAreaStatus.OPEN.getValue().equals(configAreaStatus) || ConfigAreaStatus.CLOSE.getValue().equals(configAreaStatus);
    }

    @Override
    void doHandler() {
        String configAreaStatus = operationRecord.getConfigAreaStatus();
        // Any value other than OPEN collapses the area; validate has already narrowed it to CLOSE.
        boolean collapse = !ConfigAreaStatus.OPEN.getValue().equals(configAreaStatus);
        FlowEditingContext.get().getService(ViewService.class).collapseSplitContainer(collapse);
    }
}
