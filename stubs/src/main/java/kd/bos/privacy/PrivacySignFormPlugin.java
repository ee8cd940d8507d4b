// Host platform stand-in: the platform's privacy signing page (form bos_privacy_sign), shown when the
// platform signs the privacy policy itself (setting privacy.platform.sign). "btnok" signs: the current
// user is recorded in entity bos_privacy_sign and the page returns {"success":"true"}; "btncancel"
// returns {"success":"false"}. Either closes the page.
package kd.bos.privacy;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PrivacySignFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        boolean sign = "btnok".equals(((Control) evt.getSource()).getKey());
        if (sign) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_privacy_sign");
            row.set("user", RequestContext.get().getCurrUserId());
            row.set("signtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        Map<String, String> result = new HashMap<>();
        result.put("success", String.valueOf(sign));
        getView().returnDataToParent(result);
        getView().close();
    }
}
