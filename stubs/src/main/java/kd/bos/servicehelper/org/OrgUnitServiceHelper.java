// Host platform stand-in: organisations; the root organisation is the one of the context.
package kd.bos.servicehelper.org;

import kd.bos.context.RequestContext;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return RequestContext.get().getOrgId();
    }
}
