/*
 * Checks whether the current request's user holds one fixed permission item on the gai_export_task
 * form of the gai app, returning the permission service's answer.
 */
package kd.ai.gai.plugin.export.utils;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermUtils {
    /**
     * 校验是否有权限
     * @return true/false
     */
    public static boolean checkPerm() {
        String permItemId = "51CCS1L=NTJH";
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "gai", "gai_export_task", permItemId);
    }
}
