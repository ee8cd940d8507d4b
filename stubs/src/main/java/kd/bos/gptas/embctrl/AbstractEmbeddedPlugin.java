// Host platform stand-in: the base of bill plug-ins that show embedded AI controls: the control's
// events a plug-in does not handle go to the control's own handling.
package kd.bos.gptas.embctrl;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.gptas.api.embedctrl.EmbeddedCustomEventArgs;
import kd.bos.gptas.api.embedctrl.EmbeddedCustomEventExecutor;

public abstract class AbstractEmbeddedPlugin extends AbstractBillPlugIn {
    @Override
    public void customEvent(CustomEventArgs e) {
        EmbeddedCustomEventExecutor.execute(new EmbeddedCustomEventArgs(getView(), e.getKey(), e.getEventName(), e.getEventArgs()));
    }
}
