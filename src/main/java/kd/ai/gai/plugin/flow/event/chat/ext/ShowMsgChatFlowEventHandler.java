/*
 * Shows a notification on the chat view from the request's msg. The tip, success or error style is
 * chosen by comparing method without regard to case, and an unmatched method shows nothing.
 */
package kd.ai.gai.plugin.flow.event.chat.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.enuz.agent.TipsTypeEnum;
import kd.ai.gai.plugin.flow.event.chat.AbstractChatFlowEventHandler;

import org.apache.commons.lang3.StringUtils;

public class ShowMsgChatFlowEventHandler extends AbstractChatFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject requestData = JSON.parseObject(eventArgs);

        // The default applies only when the method key is absent, and a present value is cast to
        // String.
        String method = (String) requestData.getOrDefault("method", TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId());
        int duration = requestData.getIntValue("duration");
        // A zero, negative or missing duration becomes 3500: for example, -1 becomes 3500, while
        // 2000 stays 2000.
        duration = duration > 0 ? duration : 3500;
        String msg = requestData.getString("msg");
        if (StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId())) {
            this.getView().showTipNotification(msg, duration);
        } else if (StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_SUCCESS_NOTIFICATION.getId())) {
            this.getView().showSuccessNotification(msg, duration);
        } else if (StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_ERROR_NOTIFICATION.getId())) {
            // 错误提示不传递显示时长
            this.getView().showErrorNotification(msg);
        }
    }
}
