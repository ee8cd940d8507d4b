/*
 * Lists the agreement types. Each constant has a fixed string key, which is used to filter
 * agreement rows and, through fromKey, to map a key back to its constant.
 */
package kd.ai.gai.core.privacy.model;

/**
 * 协议类型：租户服务协议、用户隐私政策（PC 端与移动端），以页面参数 agreementType 的取值为键。
 */
public enum PrivacyAgreementType {
    TENANT_PRIVACY_AGREEMENT("tenantAgreement"),
    USER_PRIVACY_POLICY("userAgreement"),
    USER_PRIVACY_POLICY_M("userAgreementMobile");

    private final String key;

    PrivacyAgreementType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * 按键取协议类型，未知的键返回 null。
     */
    public static PrivacyAgreementType fromKey(String key) {
        for (PrivacyAgreementType type : values()) {
            // The constant's own key is on the left of equals, so a null key simply matches
            // nothing and the method returns null.
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
