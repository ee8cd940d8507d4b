/*
 * Shows the service agreement in either the domestic or the overseas panel, chosen by product
 * version. On OK it reads the matching consent checkbox and, if it is checked, saves an acceptance
 * row for the current tenant and user. It then returns "tenantAgree", or null when consent was not
 * given, to the parent form and closes.
 */
package kd.ai.gai.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.ai.gai.plugin.utils.VersionCompatibilityUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * AI助手服务协议签署界面
 *
 * 本表单用于展示AI助手服务协议，并记录当前用户的协议签署结果。
 *
 */
public class GaiServicesArrangementPlugin extends AbstractFormPlugin {

	// 实体ID
    private static final String ENTITY_KEY = "gai_services_arrangement";
	/**
	 * Target entity for acceptance records; each acceptance inserts a new row.
	 */
	private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";

	private static final String AGREEMENT_VERSION = "version";
	
	/**
	 * The value cached under this page-cache key is what gets written to the record's "version"
	 * field.
	 */
	private static final String PRIVACY_AGREEMENT_VERSION = "privacy_version";

	// 控件ID
	private static final String PANEL_DOMESTIC = "domesticap";           // 国内版面板ID
	private static final String PANEL_OVERSEAS = "overseasap";           // 海外版面板ID
	private static final String BTN_OK = "btnok";                        // 确定按钮ID

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(BTN_OK); // 注册点击事件监听器
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 根据当前产品版本设置界面显示样式
		boolean isOversea = VersionCompatibilityUtils.isOverSeaProduct();
		this.getView().setVisible(isOversea, PANEL_OVERSEAS);
		this.getView().setVisible(!isOversea, PANEL_DOMESTIC);
	}

	/**
	 * 处理单击事件
	 * @param evt 事件对象
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
			case BTN_OK:
				// 获取当前产品版本
				boolean isOversea = VersionCompatibilityUtils.isOverSeaProduct();
				// 根据产品版本设置同意字段key
				String fieldKey = isOversea ? "overseasfield" : "domesticfield";
				// 获取是否同意协议的标记
				Boolean isAgree = (Boolean) this.getModel().getValue(fieldKey);
				// 保存协议签署状态
				if (Boolean.TRUE.equals(isAgree)) {
					// Declining writes nothing; only acceptance is recorded.
					saveArrangementStatus(true);
				}
				// 返回协议签署结果，并关闭表单
				this.getView().returnDataToParent(Boolean.TRUE.equals(isAgree) ? "tenantAgree" : null);
				this.getView().close();
				break;
		}
	}

	// 保存协议签署记录
	private void saveArrangementStatus(boolean isAgree) {
		DynamicObject tenantAgreement = BusinessDataServiceHelper.newDynamicObject(ENTITY_TENANT_AGREEMENT);
		tenantAgreement.set("tenantid", RequestContext.get().getTenantId());
		tenantAgreement.set("user", RequestContext.get().getCurrUserId());
		tenantAgreement.set("isagree", isAgree);
		Date agreetime = new Date();
		tenantAgreement.set("agreetime", agreetime);
		// Both time fields come from one Date, so the timestamp is that date's epoch milliseconds
		// and always matches agreetime.
		tenantAgreement.set("agreetimestamp", agreetime.getTime());
		Object customParam = this.getView().getPageCache().get(PRIVACY_AGREEMENT_VERSION);
		tenantAgreement.set(AGREEMENT_VERSION, customParam);
		SaveServiceHelper.save(new DynamicObject[]{tenantAgreement});
	}
}
