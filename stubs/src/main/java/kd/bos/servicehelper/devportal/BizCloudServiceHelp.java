// Host platform stand-in: the business clouds (entity bos_devportal_bizcloud).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudServiceHelp {
    public static DynamicObject getBizCloudByID(String id) {
        return BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizcloud");
    }
}
