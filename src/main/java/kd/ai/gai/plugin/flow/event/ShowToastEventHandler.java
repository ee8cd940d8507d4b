/*
 * Shows a notification in the designer view from a JSON argument holding a "type" and a "message".
 * The type picks a success, error or warning notification. Any other type, including a missing
 * one, raises a KDBizException that names the type in its localized message.
 */
package kd.ai.gai.plugin.flow.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.model.ToastTypeEnum;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * 显示消息提示框
 *
 */
public class ShowToastEventHandler implements IEventHandler {
    public ShowToastEventHandler() {
    }


    @Override
    public void handleEvent(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        final String type = jsonObject.getString("type");
        final String message = jsonObject.getString("message");
        IFormView formView = FlowEditingContext.get().getService(ViewService.class).getDesignerView();
        if (ToastTypeEnum.SUCCESS.getType().equals(type)) {
            formView.showSuccessNotification(message);
        } else if (ToastTypeEnum.ERROR.getType().equals(type)) {
            formView.showErrorNotification(message);
        } else if (ToastTypeEnum.WARNING.getType().equals(type)) {
            // The warning type is shown with the tip notification style.
            formView.showTipNotification(message);
        } else {
            // A null type also ends here, because none of the equals checks matches null.
            throw new KDBizException(String.format(ResManager.loadKDString("未知的提示信息类型“%s”", "ShowToastEventHandler_1", "ai-gai-plugin"), type));
        }
    }
}
