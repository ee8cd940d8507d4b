// Host platform stand-in: the proxy that holds the plug-ins of a view.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    /** Hands data returned by a closed form to the plug-in the callback names. */
    public void fireClosedCallBack(kd.bos.form.CloseCallBack callBack, Object returnData) {
        for (IFormPlugin p : plugIns) {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(p.getView(), callBack.getActionId(), returnData));
            }
        }
    }
}
