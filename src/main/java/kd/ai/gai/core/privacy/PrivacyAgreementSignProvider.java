package kd.ai.gai.core.privacy;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 协议签署提供者：平台自身提供隐私签署时，由平台完成签署，本应用的同意按钮不再展示。
 * 当前宿主不提供平台级的隐私签署，因此签署结果总是未完成。
 */
public class PrivacyAgreementSignProvider {
    private final boolean bosSign;

    private PrivacyAgreementSignProvider(boolean bosSign) {
        this.bosSign = bosSign;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 平台是否已经完成签署。
     */
    public boolean isSuccess() {
        return bosSign;
    }

    /**
     * 是否由平台提供签署（平台提供时，隐私协议在平台的文档中查看）。
     */
    public boolean isBosSign() {
        return bosSign;
    }

    /**
     * 当前用户是否已在平台签署。
     */
    public boolean isSigned() {
        return isSuccess();
    }

    /**
     * 平台要求用户在平台的签署页签署且尚未签署时为真；当前宿主不提供平台级签署，因此为假。
     */
    public boolean needSign() {
        return false;
    }

    /**
     * 打开签署页（隐私协议），关闭时回调 callbackClassName 的 "privacySign"。
     */
    public void showSignPage(IFormView view, String callbackClassName) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_privacy_agreement");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(callbackClassName, "privacySign"));
        view.showForm(fsp);
    }

    public static class Builder {
        public PrivacyAgreementSignProvider build() {
            return new PrivacyAgreementSignProvider(false);
        }
    }
}
