/*
 * Queues flow control actions and sends them at once to custom controls on the designer view.
 * Actions are grouped by control name, and each group goes out either as one JSON array or one
 * action at a time. When the current request belongs to a different page, the designer view's
 * changes are pushed through the request view. The queue is lazily created shared state, and each
 * public send call empties it before returning.
 */
package kd.ai.gai.plugin.flow.services;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.plugin.common.FlowControlAction;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;

/**
 * ActionService 看起来是提供一个客户端 “postMessage” 功能
 */
public class FlowActionService extends AbstractService {
    /**
     * Null until the first send call creates it, then reused and cleared after each flush.
     */
    private List<FlowControlAction> actionList;

    /**
     * 向自定义控件发送数据
     */
    private void sendDataToCustomCtrolFlow() {
        // The list is never null here, because both callers create it before calling this method.
        if (actionList.isEmpty()) {
            return;
        }
        // The request view and the designer view may be different pages. In that case, data set on
        // the designer's controls has to be forwarded through the request view.
        IFormView requestView = this.getFlowEditingContext().getService(ViewService.class).getCurrentRequestView();
        IFormView view = this.getFlowEditingContext().getService(ViewService.class).getDesignerView();
        //按控件名称分组
        Map<String, List<FlowControlAction>> actionsGroup = actionList.stream().collect(Collectors.groupingBy(FlowControlAction::getControlName));
        // groupingBy uses a HashMap, so the order of the groups is not defined. Actions keep their
        // queued order inside each group. An action with a null control name makes groupingBy
        // throw NullPointerException.
        for (Map.Entry<String, List<FlowControlAction>> entry : actionsGroup.entrySet()) {
            String controlName = entry.getKey();
            List<FlowControlAction> actions = entry.getValue();
            CustomControl customControl = view.getControl(controlName);
            FlowControlAction flowControlAction = actions.get(0);
            // Only the first action in the group decides whether the whole group is sent as a
            // batch. For example, queued actions on controls A, A, B give two groups; if A's first
            // action supports batching, both A actions go as one two-element JSON array.
            if (flowControlAction.supportBatch()) {
                // The actions are serialized and parsed back, so the control receives a JSON array
                // rather than the Java objects themselves.
                customControl.setData(JSON.parseArray(JSON.toJSONString(actions)));
                if (!requestView.getPageId().equals(view.getPageId())) {
                    requestView.sendFormAction(view);
                }
            } else {
                //如果不支持批量发送，则逐个发送
                for (FlowControlAction action : actions) {
                    customControl.setData(action);
                    if (!requestView.getPageId().equals(view.getPageId())) {
                        requestView.sendFormAction(view);
                    }
                }
            }
        }
        // Clearing the list stops the same actions from being sent again on the next call.
        actionList.clear();
    }

    @SuppressWarnings("unused")
    public void sendAction(FlowControlAction action) {
        if (actionList == null) {
            actionList = new ArrayList<>(1);
        }
        actionList.add(action);
        sendDataToCustomCtrolFlow();
    }

    @SuppressWarnings("unused")
    public void sendActionList(List<? extends FlowControlAction> actionList) {
        if (this.actionList == null) {
            this.actionList = new ArrayList<>(actionList.size());
        }
        this.actionList.addAll(actionList);
        sendDataToCustomCtrolFlow();
    }
}
