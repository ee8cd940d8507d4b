// Host platform stand-in: the app management service: the apps an administrator disabled (setting
// "bos.disabledApps", app ids separated by commas; none by default).
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

public class ManageServiceHelper {
    public static Set<String> getDisabledAppIds() {
        Set<String> ids = new HashSet<>();
        for (String id : System.getProperty("bos.disabledApps", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }
}
