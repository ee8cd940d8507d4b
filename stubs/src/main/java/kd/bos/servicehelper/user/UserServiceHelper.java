// Host platform stand-in: user services over the store (entity bos_user).
package kd.bos.servicehelper.user;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    /** The user's theme: none is set, so an empty answer. */
    /** The user's theme: every user keeps the platform's default theme (number, colour). */
    public static Map<String, Object> getUserThemeNumAndVerNew(long userId) {
        Map<String, Object> theme = new java.util.HashMap<>();
        theme.put("number", "default");
        theme.put("color", "#276FF5");
        return theme;
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user with the named fields. */
    public static DynamicObject getCurrentUser(String fields) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user != null ? user : BusinessDataServiceHelper.newDynamicObject("bos_user");
    }
}
