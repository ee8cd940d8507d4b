/*
 * Adds the record's new nodes to the process model, passing the list as is, and runs only when
 * there is at least one new node.
 */
package kd.ai.gai.plugin.flow.event.batch;

import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.util.CollectionUtils;

public class BatchNewNodeEvent extends BatchEvent {
    @Override
    boolean validate() {
        List<Node> newNodes = operationRecord.getNewNodes();
        return CollectionUtils.isNotEmpty(newNodes);
    }

    @Override
    void doHandler() {
        FlowEditingContext.get().getService(ModelService.class).newNodes(operationRecord.getNewNodes());
    }
}
