/*
 * Edit form for a third-check service record. A new record takes its type from the "type" custom
 * parameter. Before a save, a non-empty app key is encoded with Encrypters unless it is already
 * encrypted. After data is bound, the model is passed to FormPulginUtil.setNumber with key
 * gai_thirdcheck_service.
 */
package kd.ai.gai.plugin.bill;

import java.util.EventObject;

import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class GaiThirdCheckServiceEditPlugin extends AbstractBillPlugIn {
	private static final String APPKEY = "appkey";

	// region 重写
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object pkTypeId = this.getView().getFormShowParameter().getCustomParam("type");
		// The type is set only when the opener supplied one; the list plugin passes it when
		// opening this form.
		if (pkTypeId != null) {
			this.getModel().setValue("type", pkTypeId);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Save) {
			String appKey = this.getModel().getValue(APPKEY).toString();
			// The isEncrypted check stops an already encoded key from being encoded a second time
			// when an existing record is saved again.
			boolean isEncrypted = Encrypters.isEncrypted(appKey);
			if (StringUtils.isNotEmpty(appKey) && !isEncrypted) {
				this.getModel().setValue(APPKEY, Encrypters.encode(appKey));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		FormPulginUtil.setNumber(this.getModel(), "gai_thirdcheck_service");
	}
	// endregion
}
