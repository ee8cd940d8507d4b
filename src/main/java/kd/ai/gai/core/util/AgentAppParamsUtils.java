/*
 * Reads this application's parameters for the root organization from the platform's parameter
 * cache and exposes the privacy-signing switch.
 */
package kd.ai.gai.core.util;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数：本应用在根组织下的参数。
 */
public class AgentAppParamsUtils {
    private static final String APP_ID = "3ACHGCGWU9MJ";
    private static final String PARAM_NOT_SIGN = "notsign";

    public static Map<String, Object> getAppParam() {
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(APP_ID, OrgUnitServiceHelper.getRootOrgId()));
    }

    /**
     * 是否关闭了隐私政策签署。
     */
    public static boolean privacyAgreementNotSign() {
        // Only a stored Boolean true counts; a missing entry, null or the string "true" gives
        // false.
        return Boolean.TRUE.equals(getAppParam().get(PARAM_NOT_SIGN));
    }
}
