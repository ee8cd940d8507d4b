// Host platform stand-in: basedata services. A new basedata object is assigned to the organisation that
// creates it: its use organisation is set when it has none.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {
    public static void baseDataAddnewHandler(DynamicObject data, Long useOrgId) {
        if (data.getDynamicObjectType().getProperty("useorg") != null && data.get("useorg") == null) {
            data.set("useorg", useOrgId);
        }
    }
}
