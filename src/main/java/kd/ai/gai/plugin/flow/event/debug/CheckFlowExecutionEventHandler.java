/*
 * Receives a flow-execution check event and ignores it, because its body is empty.
 */
package kd.ai.gai.plugin.flow.event.debug;

import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;

public class CheckFlowExecutionEventHandler extends AbstractFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
    }
}
