/*
 * Wraps the platform's own privacy signing. A configuration flag decides whether the platform
 * handles signing at all. A query on the platform sign records, filtered by the current user id,
 * tells whether that user has signed. showSignPage opens the platform sign form as a modal dialog.
 * Instances come only from Builder and hold no state, so every check reads configuration and data
 * again when called.
 */
package kd.ai.gai.core.privacy;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;

/**
 * 协议签署提供者：平台自身提供隐私签署时（平台设置 privacy.platform.sign 为 true），由平台的签署页完成签署，
 * 平台记下签署的用户（平台实体 bos_privacy_sign），本应用的同意按钮不再展示。
 */
public class PrivacyAgreementSignProvider {
    /** 平台设置：是否由平台签署隐私协议 */
    private static final String SETTING_PLATFORM_SIGN = "privacy.platform.sign";
    /** 平台的签署记录与签署页 */
    private static final String PLATFORM_SIGN = "bos_privacy_sign";

    /**
     * Private so that instances are created only through Builder.build.
     */
    private PrivacyAgreementSignProvider() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 当前用户是否已在平台完成签署。
     */
    public boolean isSuccess() {
        // Short-circuits: when platform signing is off, no query runs and the result is false,
        // even if sign records exist for the user.
        return isBosSign() && QueryServiceHelper.exists(PLATFORM_SIGN,
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});
    }

    /**
     * 是否由平台提供签署（平台提供时，隐私协议在平台的文档中查看）。
     */
    public boolean isBosSign() {
        // A missing setting counts as off, because Boolean.parseBoolean returns false for null.
        // Only "true", in any letter case, turns platform signing on.
        return Boolean.parseBoolean(ConfigurationUtil.getString(SETTING_PLATFORM_SIGN));
    }

    /**
     * 当前用户是否已在平台签署。
     */
    public boolean isSigned() {
        return isSuccess();
    }

    /**
     * 平台提供签署而当前用户尚未签署时，需要在平台的签署页签署。
     */
    public boolean needSign() {
        // Reads the setting twice, once here and again inside isSuccess. Both reads fetch the
        // configuration anew.
        return isBosSign() && !isSuccess();
    }

    /**
     * 打开平台的签署页，关闭时回调 callbackClassName 的 "privacySign"（返回 {"success": "true"|"false"}）。
     */
    public void showSignPage(IFormView view, String callbackClassName) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(PLATFORM_SIGN);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // When the dialog closes, the class named by callbackClassName receives the action id
        // "privacySign".
        fsp.setCloseCallBack(new CloseCallBack(callbackClassName, "privacySign"));
        view.showForm(fsp);
    }

    public static class Builder {
        public PrivacyAgreementSignProvider build() {
            return new PrivacyAgreementSignProvider();
        }
    }
}
