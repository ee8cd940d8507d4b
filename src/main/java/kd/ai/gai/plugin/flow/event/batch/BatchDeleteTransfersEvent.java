/*
 * Deletes from the process model the transfers whose ids are listed in the operation record, and
 * does nothing unless that list holds at least one id.
 */
package kd.ai.gai.plugin.flow.event.batch;

import java.util.List;

import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.util.CollectionUtils;

public class BatchDeleteTransfersEvent extends BatchEvent {
    @Override
    boolean validate() {
        List<Integer> transfersIds = operationRecord.getDelTransfers();
        return CollectionUtils.isNotEmpty(transfersIds);
    }

    @Override
    void doHandler() {
        FlowEditingContext.get().getService(ModelService.class).deleteTransfers(operationRecord.getDelTransfers());
    }
}
