package kd.ai.gai.core.privacy;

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

    public static class Builder {
        public PrivacyAgreementSignProvider build() {
            return new PrivacyAgreementSignProvider(false);
        }
    }
}
