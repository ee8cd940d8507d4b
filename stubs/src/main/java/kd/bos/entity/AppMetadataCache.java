// Host platform stand-in: the cache of app metadata; an app's id is its number here.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }

    public static AppInfo getAppInfoByNumber(String appNumber) {
        return getAppInfo(appNumber);
    }

    /** The app's menus: rows of the host entity bos_devportal_appmenu (appid, formid, params). */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_devportal_appmenu", "id,formid,params",
                new QFilter[]{new QFilter("appid", "=", appId)})) {
            menus.add(new AppMenuInfo(row.getString("id"), row.getString("formid"), row.getString("params")));
        }
        return menus;
    }
}
