/*
 * Tells the condition builder on the node property form that condition parameters are being saved.
 * It sets {"type":"condition_param_save","data":{"component":"condition_builder","timestamp":...}}
 * as the data of the condition_control custom control and pushes the node property view through
 * the current request view. The incoming event arguments are not read.
 */
package kd.ai.gai.plugin.flow.event.node;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.event.IEventHandler;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;

/**
 * 条件参数保存事件(通知参数界面保存页面样式等)
 *
 */
public class ConditionSaveNoticeEventHandler implements IEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject eventJson = new JSONObject();
        eventJson.put("type", "condition_param_save");

        JSONObject data = new JSONObject();
        data.put("component", "condition_builder");
        // The timestamp is the current epoch milliseconds, stored as a string.
        data.put("timestamp", String.valueOf(System.currentTimeMillis()));
        eventJson.put("data", data);

        ViewService viewService = FlowEditingContext.get().getService(ViewService.class);
        IFormView nodePropertyView = viewService.getNodePropertyView();
        CustomControl conditionControl = nodePropertyView.getControl("condition_control");
        conditionControl.setData(eventJson);

        IFormView currentRequestView = viewService.getCurrentRequestView();
        currentRequestView.sendFormAction(nodePropertyView);
    }
}
