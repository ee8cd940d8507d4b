/*
 * Finds the current text of an agreement type. It queries every gai_agreement_content row whose
 * agreementtype equals the type key. It then picks the row whose version ranks highest under a
 * segment-by-segment comparator and wraps that row's content and version in a PrivacyAgreement.
 */
package kd.ai.gai.core.privacy;

import java.math.BigInteger;
import java.util.Collections;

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
                new QFilter[]{new QFilter("agreementtype", "=", type.getKey())});
        if (rows.isEmpty()) {
            return null;
        }
        // Example: for versions 9.0 and 10.0 the first segments compare as the numbers 9 and 10,
        // so 10.0 is chosen, even though a plain text comparison would favour 9.0.
        DynamicObject row = Collections.max(rows, (a, b) -> compareVersions(a.getString("version"), b.getString("version")));
        return new PrivacyAgreement(row.getString("content"), row.getString("version"));
    }

    /**
     * 按版本号逐段比较数字（10.0 新于 9.0）；段中的非数字字符不参与比较（T-2027.1 按 2027.1），无数字的段按文本比较。
     */
    private static int compareVersions(String a, String b) {
        // A null version is treated as an empty string, which split turns into a single empty
        // segment.
        String[] x = (a == null ? "" : a).split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            String p = x[i].replaceAll("\\D", ""), q = y[i].replaceAll("\\D", "");
            // Trace: "T-2027.1" against "2026.3" strips to 2027 and 2026, so the first is newer.
            // "beta" against "1" has no digits on one side and falls back to String.compareTo on
            // the raw segments. BigInteger keeps long digit runs from overflowing.
            int c = p.isEmpty() || q.isEmpty() ? x[i].compareTo(y[i]) : new BigInteger(p).compareTo(new BigInteger(q));
            if (c != 0) {
                return c;
            }
        }
        // When all shared segments are equal, the version with more segments wins: 1.2.1 beats 1.2
        // because 3 - 2 = 1.
        return x.length - y.length;
    }
}
