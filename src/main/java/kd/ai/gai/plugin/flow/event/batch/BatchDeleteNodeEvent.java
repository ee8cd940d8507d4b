/*
 * Deletes from the process model the nodes whose ids are listed in the operation record, and does
 * nothing unless that list holds at least one id.
 */
package kd.ai.gai.plugin.flow.event.batch;

import java.util.List;

import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.util.CollectionUtils;

public class BatchDeleteNodeEvent extends BatchEvent {
    @Override
    boolean validate() {
        List<Integer> delNodeIds = operationRecord.getDelNodes();
        return CollectionUtils.isNotEmpty(delNodeIds);
    }

    @Override
    void doHandler() {
        FlowEditingContext.get().getService(ModelService.class).deleteNodes(operationRecord.getDelNodes());
    }
}
