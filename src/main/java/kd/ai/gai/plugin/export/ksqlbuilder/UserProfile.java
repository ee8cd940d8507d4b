/*
 * Keeps one record per user in gai_export_userprofile, holding a readme flag, an export counter
 * and timestamps. Each method loads the current request user's record through getUserProfile. That
 * method returns the single match, or a new unsaved object when there is none or more than one.
 * The writers set the user id before saving, because a new object has none, and are
 * class-synchronized so concurrent updates in this JVM do not lose a counter increment.
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import java.util.Date;

import kd.ai.gai.plugin.export.utils.ArrayUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

//存储用户属性
public class UserProfile {
    private static String ENTITY_NAME = "gai_export_userprofile";
    private static String FIELD_USER = "user";
    private static String FIELD_SHOWREADME = "showreadme";
    private static String FIELD_EXPORTTIMES = "exporttimes";
    private static String FIELD_LASTEXPORTTIME = "lastexporttime";
    private static String FIELD_MODIFYPROFILETIME = "modfiyprofiletime";

    public static synchronized void setProfile(boolean showReadme) {
        DynamicObject profile = getUserProfile();
        profile.set(FIELD_USER, Long.parseLong(RequestContext.get().getUid()));
        profile.set(FIELD_SHOWREADME, showReadme);
        profile.set(FIELD_MODIFYPROFILETIME, new Date());
        SaveServiceHelper.save(new DynamicObject[] { profile });
    }

    /**
     * Reads without saving; for a user with no record it returns the flag of a freshly created
     * object.
     */
    public static boolean getShowReadme() {
        DynamicObject profile = getUserProfile();
        return profile.getBoolean(FIELD_SHOWREADME);
    }

    /**
     * Example: a stored count of 4 becomes 5, and the last-export time is set to now.
     */
    public static synchronized void increaseExportTimes() {
        DynamicObject profile = getUserProfile();
        profile.set(FIELD_USER, Long.parseLong(RequestContext.get().getUid()));
        profile.set(FIELD_EXPORTTIMES, profile.getInt(FIELD_EXPORTTIMES) + 1);
        profile.set(FIELD_LASTEXPORTTIME, new Date());
        SaveServiceHelper.save(new DynamicObject[] { profile });
    }

    /**
     * Matches by the uid of the current request context. When several records match, all of them
     * are deleted and a new object is returned, so the next save leaves a single record.
     */
    private static DynamicObject getUserProfile() {
        Long uid = Long.parseLong(RequestContext.get().getUid());
        QFilter filter = new QFilter(UserProfile.FIELD_USER, "=", uid);
        // Only these fields are loaded, joined into the field list the load call expects.
        String fields = ArrayUtils.join(new String[] { UserProfile.FIELD_USER,
                UserProfile.FIELD_EXPORTTIMES,
                UserProfile.FIELD_SHOWREADME,
                UserProfile.FIELD_LASTEXPORTTIME,
                UserProfile.FIELD_MODIFYPROFILETIME
        });

        QFilter[] filters = { filter };
        DynamicObject[] profiles = BusinessDataServiceHelper.load(UserProfile.ENTITY_NAME, fields, filters);
        if (profiles.length == 1) {
            return profiles[0];
        } else if(profiles.length > 1) {
            DeleteServiceHelper.delete(UserProfile.ENTITY_NAME, filters);
            return BusinessDataServiceHelper.newDynamicObject(UserProfile.ENTITY_NAME);
        } else {
            return BusinessDataServiceHelper.newDynamicObject(UserProfile.ENTITY_NAME);
        }
    }
}
