/*
 * Signals the flow front end that a node's pre-save check has finished by sending a
 * "preSaveNodeCheckEnd" action with no value, and the event arguments are ignored.
 */
package kd.ai.gai.plugin.flow.event.node;

import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.event.IEventHandler;
import kd.ai.gai.plugin.flow.services.FlowActionService;

/**
 * 节点前置校验执行完成的事件
 *
 */
public class PreSaveNodeCheckEndEvenHandler implements IEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        CustomControlAction action = new CustomControlAction("preSaveNodeCheckEnd");
        FlowEditingContext.get().getService(FlowActionService.class).sendAction(action);
    }

}
