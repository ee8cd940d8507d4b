/*
 * Checks agreement records, in gai_user_agreement by user and in gai_tenant_agreement by tenantid.
 * Each answer is true only when a matching record with isagree true exists, so having no record
 * means not agreed.
 */
package kd.ai.gai.core.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 协议签署状态：用户是否同意隐私政策、租户是否同意服务协议。
 */
public class GptPrivacyHelper {
    private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";
    private static final String ENTITY_USER_AGREEMENT = "gai_user_agreement";

    public static boolean isUserAgree(long userId) {
        return QueryServiceHelper.exists(ENTITY_USER_AGREEMENT,
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("isagree", "=", Boolean.TRUE)});
    }

    public static boolean isTenantAgree(String tenantId) {
        return QueryServiceHelper.exists(ENTITY_TENANT_AGREEMENT,
                new QFilter[]{new QFilter("tenantid", "=", tenantId), new QFilter("isagree", "=", Boolean.TRUE)});
    }
}
