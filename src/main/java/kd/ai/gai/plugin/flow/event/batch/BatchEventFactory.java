/*
 * Collects batch events, hands each the same operation record as it is added, and later runs them
 * in insertion order, calling a handler only when its validate returns true.
 */
package kd.ai.gai.plugin.flow.event.batch;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.plugin.flow.model.OperationRecord;

public class BatchEventFactory {
    private final List<BatchEvent> batchEvents;
    private final OperationRecord operationRecord;

    public BatchEventFactory(final OperationRecord operationRecord) {
        this.operationRecord = operationRecord;
        this.batchEvents = new ArrayList<>(8);
    }

    public BatchEventFactory add(final BatchEvent batchEvent) {
        // A null event is skipped and the chain still returns this factory.
        if (null != batchEvent) {
            batchEvent.setOperationRecord(operationRecord);
            batchEvents.add(batchEvent);
        }
        return this;
    }

    public void doHandler() {
        // An exception from one handler stops every event added after it.
        for (BatchEvent batchEvent : batchEvents) {
            if (batchEvent.validate()) batchEvent.doHandler();
        }
    }


}
