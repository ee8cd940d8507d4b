// Host platform stand-in: facts about the host's own apps.
package kd.bos.entity;

public class BOSRuntime {
    /** Whether the app is one of the host platform's own (its id starts with "bos"). */
    public static boolean isBOSApp(String appId) {
        return appId != null && appId.startsWith("bos");
    }
}
