// Host platform stand-in: app parameters, kept in the store as one JSON text an app and
// organisation (entity bos_appparam); none stored gives an empty map.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "params", new QFilter[]{
                new QFilter("appid", "=", param.getAppId()), new QFilter("orgid", "=", param.getOrgId())});
        if (row == null || row.getString("params") == null || row.getString("params").isEmpty()) {
            return new HashMap<>();
        }
        return JSON.parseObject(row.getString("params"));
    }
}
