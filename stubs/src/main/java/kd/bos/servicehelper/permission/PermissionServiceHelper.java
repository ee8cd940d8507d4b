// Host platform stand-in: permissions. Administrators are the users the runner marks as such
// (user 1 at the start of a session).
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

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

    public static boolean isAdminUser(long userId) {
        return ADMINS.contains(userId);
    }
}
