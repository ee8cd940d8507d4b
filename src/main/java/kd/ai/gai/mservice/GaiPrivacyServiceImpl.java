/*
 * Reads and records privacy agreements for the current request's user and tenant. The checks go
 * through GptPrivacyHelper, and signing writes agreement records directly.
 */
package kd.ai.gai.mservice;

import java.util.Date;

import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 隐私协议服务（GaiPrivacyService）：当前用户是否同意隐私政策、当前租户是否同意服务协议，以及签署。
 */
public class GaiPrivacyServiceImpl {
    public boolean isUserAgree() {
        return GptPrivacyHelper.isUserAgree(RequestContext.get().getCurrUserId());
    }

    public boolean isTenantAgree() {
        return GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId());
    }

    /**
     * 签署协议：用户隐私政策（"USER_PRIVACY_POLICY"）记下当前用户同意与否（不同意时不留记录），其余记为租户服务协议；返回签署后是否同意。
     */
    public boolean signPrivacyAgreement(String agreementType, boolean sign) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject agreement;
        if ("USER_PRIVACY_POLICY".equals(agreementType)) {
            // Earlier records of this user are deleted first, so a user keeps at most one record
            // from here, and declining leaves none.
            DeleteServiceHelper.delete("gai_user_agreement", new QFilter[]{new QFilter("user", "=", userId)});
            if (!sign) {
                return false;
            }
            agreement = BusinessDataServiceHelper.newDynamicObject("gai_user_agreement");
        } else {
            // Tenant agreements are appended without removing older ones, and a refusal is stored
            // as well.
            agreement = BusinessDataServiceHelper.newDynamicObject("gai_tenant_agreement");
            agreement.set("tenantid", RequestContext.get().getTenantId());
        }
        // Both kinds of record note the signing user and one timestamp taken once, so agreetime
        // and agreetimestamp always match.
        agreement.set("user", userId);
        agreement.set("isagree", sign);
        agreement.set("agreetime", now);
        agreement.set("agreetimestamp", now.getTime());
        SaveServiceHelper.save(new DynamicObject[]{agreement});
        return sign;
    }
}
