/*
 * Tells the flow front end whether saving the current node needs a pre-check by sending a
 * "preSaveNodeCheck" action. Its needCheck value is false when no node property view is open or
 * when the view's NodePropertyDesigner supplies no pre-check handler. When a handler exists, it
 * runs with the same event arguments before the action goes out, so needCheck true reaches the
 * front end only after that handler returns.
 */
package kd.ai.gai.plugin.flow.event.node;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.NodePropertyDesigner;
import kd.ai.gai.plugin.flow.event.IEventHandler;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.form.IFormView;

/**
 * 节点保存前置判断是否需要执行校验的事件
 *
 */
public class PreSaveNodeCheckEventHandler implements IEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        // 节点属性窗口
        ViewService viewService = FlowEditingContext.get().getService(ViewService.class);
        IFormView nodePropertyView = viewService.getNodePropertyView();

        // 发送流程前端的消息
        CustomControlAction action = new CustomControlAction("preSaveNodeCheck");
        Map<String, Object> actionValue = new HashMap<>(1);
        if (nodePropertyView == null) {
            actionValue.put("needCheck", false);
        } else {
            NodePropertyDesigner nodePropertyDesigner = new NodePropertyDesigner(nodePropertyView);
            IEventHandler preCheckEventHandler = nodePropertyDesigner.needPreCheckEvent();
            if (preCheckEventHandler != null) {
                actionValue.put("needCheck", true);
                preCheckEventHandler.handleEvent(eventArgs);
            } else {
                actionValue.put("needCheck", false);
            }
        }

        action.setValue(actionValue);
        FlowEditingContext.get().getService(FlowActionService.class).sendAction(action);
    }

}
