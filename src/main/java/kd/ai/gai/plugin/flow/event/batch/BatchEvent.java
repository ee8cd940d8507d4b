/*
 * Base for one step of a batch designer operation: the factory injects the shared operation
 * record, then validate gates doHandler; the defaults accept any record and do nothing.
 */
package kd.ai.gai.plugin.flow.event.batch;

import kd.ai.gai.plugin.flow.model.OperationRecord;

public abstract class BatchEvent {
    protected OperationRecord operationRecord;

    public void setOperationRecord(OperationRecord operationRecord) {
        this.operationRecord = operationRecord;
    }

    boolean validate() {
        return true;
    }

    void doHandler() {
    }
}
