// Host platform stand-in: permissions. Administrators are the users the runner marks as such
// (user 1 at the start of a session); they may use every business app and business object (the
// rows of bos_devportal_bizapp and bos_entityobject), other users none; no field or row is hidden.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    private static final Set<Long> ADMINS = new HashSet<>();

    public static void reset() {
        ADMINS.clear();
        ADMINS.add(1L);
    }

    public static void setAdmin(long userId, boolean admin) {
        if (admin) {
            ADMINS.add(userId);
        } else {
            ADMINS.remove(userId);
        }
    }

    /** View permission on an entity: administrators have it. */
    public static boolean hasViewPermission(long userId, String appId, String entityNumber) {
        // appId and entityNumber are ignored here, so the answer depends on the user alone.
        return isAdminUser(userId);
    }

    /** A user's right to a permission item of an entity: administrators have every right. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return isAdminUser(userId);
    }

    public static boolean isAdminUser(long userId) {
        return ADMINS.contains(userId);
    }

    public static List<String> getUserBizApps(long userId) {
        List<String> apps = new ArrayList<>();
        if (isAdminUser(userId)) {
            for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id", null)) {
                apps.add(app.getString("id"));
            }
        }
        return apps;
    }

    /** The business objects a user may use, as [{id: cloud, children: [{id: app, children: [{id: entity}]}]}]. */
    public static String getUsableEntitiesInfo(long userId) {
        Map<String, Map<String, JSONArray>> clouds = new LinkedHashMap<>();
        if (isAdminUser(userId)) {
            for (DynamicObject e : QueryServiceHelper.query("bos_entityobject", "number, bizappid, bizappid.bizcloud cloud", null)) {
                JSONObject form = new JSONObject();
                form.put("id", e.getString("number"));
                clouds.computeIfAbsent(e.getString("cloud"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(e.getString("bizappid"), k -> new JSONArray()).add(form);
            }
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Map<String, JSONArray>> cloud : clouds.entrySet()) {
            JSONArray apps = new JSONArray();
            for (Map.Entry<String, JSONArray> app : cloud.getValue().entrySet()) {
                JSONObject a = new JSONObject();
                a.put("id", app.getKey());
                a.put("children", app.getValue());
                apps.add(a);
            }
            JSONObject c = new JSONObject();
            c.put("id", cloud.getKey());
            c.put("children", apps);
            result.add(c);
        }
        return result.toJSONString();
    }

    public static FieldControlRules getFieldControlRules(Long userId, String appId, String entityNumber) {
        return new FieldControlRules();
    }

    /** The filter of the rows a user may read: none, every row of a usable object may be read. */
    public static QFilter getDataPermission(long userId, String appId, String entityNumber) {
        return null;
    }
}
