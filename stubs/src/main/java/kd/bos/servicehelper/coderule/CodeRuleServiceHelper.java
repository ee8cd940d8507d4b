// Host platform stand-in: the coding-rule service: each entity's numbers are its name in upper
// case and a running count.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTS = new HashMap<>();

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        // data and orgId are ignored, so each entity has one rule, unlike the host, where the rule
        // can depend on the organisation.
        return new CodeRuleInfo(entity);
    }

    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject data) {
        int n = COUNTS.merge(rule.getEntity(), 1, Integer::sum);
        return rule.getEntity().toUpperCase() + "-" + String.format("%04d", n);
    }

    /** A new host's store starts empty, so its numbers start again at 1. */
    public static synchronized void reset() {
        COUNTS.clear();
    }

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return getNumber(getCodeRule(entity, data, orgId), data);
    }
}
