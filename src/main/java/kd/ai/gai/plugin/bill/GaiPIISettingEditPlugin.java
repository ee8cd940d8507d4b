/*
 * After data is bound, this plugin passes the model and the entity key gai_piisetting to
 * FormPulginUtil.setNumber.
 */
package kd.ai.gai.plugin.bill;

import java.util.EventObject;

import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.bill.AbstractBillPlugIn;

public class GaiPIISettingEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormPulginUtil.setNumber(this.getModel(), "gai_piisetting");
    }
}
