/*
 * Passes entity and ids straight to LicenseServiceHelper.getLicensedBizIds and returns its set.
 */
package kd.ai.gai.core.helper;

import java.util.Set;

import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 智能体、任务流的使用许可。
 */
public class GPTLicenseHelper {
    /**
     * ids 中有使用许可的（由许可服务给出）。
     */
    public static Set<Long> getUseBizIds(String entity, Set<Long> ids) {
        return LicenseServiceHelper.getLicensedBizIds(entity, ids);
    }
}
