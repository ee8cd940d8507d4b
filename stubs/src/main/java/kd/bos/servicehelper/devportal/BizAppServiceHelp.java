// Host platform stand-in: the business apps (entity bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String number) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", number).toArray());
        return app == null ? null : app.getString("id");
    }
}
