/*
 * Relays a close callback, raised on this page when an agreement page it opened closes, to the
 * chat page named by the callback's action id.
 */
package kd.ai.gai.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 协议页面在上级页面打开时的关闭回调：回调 id 是发起显示的对话页面的 id，关闭的结果转给该页面，
 * 由它按 "agreementClose" 处理。
 */
public class ShowCloseCallBack extends AbstractFormPlugin {
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IFormView chatView = this.getView().getView(e.getActionId());
        if (chatView != null) {
            // The event is rebuilt with the chat view as source and "agreementClose" as its action
            // id, keeping the return data, and is then handed to every plugin of that view.
            ClosedCallBackEvent forwarded = new ClosedCallBackEvent(chatView, "agreementClose", e.getReturnData());
            for (IFormPlugin plugin : chatView.getService(FormViewPluginProxy.class).getPlugIns()) {
                plugin.closedCallBack(forwarded);
            }
        }
    }
}
