package kd.ai.gai.core.privacy;

import kd.ai.gai.core.privacy.model.PrivacyAgreement;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 协议内容服务：协议正文与版本保存在实体 gai_agreement_content 中，每种协议类型取最新的一份。
 */
public class PrivacyAgreementService {
    private static final String ENTITY_AGREEMENT_CONTENT = "gai_agreement_content";

    /**
     * 取某类协议的最新内容；类型为空或未配置该类协议时返回 null。
     */
    public static PrivacyAgreement getPrivacyAgreement(PrivacyAgreementType type) {
        if (type == null) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_AGREEMENT_CONTENT, "content, version",
                new QFilter[]{new QFilter("agreementtype", "=", type.getKey())}, "version desc", 1);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        return new PrivacyAgreement(row.getString("content"), row.getString("version"));
    }
}
