// Host platform stand-in: the host's configuration, read from the JVM's system properties.
package kd.bos.session;

public class SystemPropertyUtils {
    /**
     * tenantId is ignored here: every tenant reads the one JVM property.
     */
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }

    public static Integer getInteger(String tenantId, String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    /** A switch: "TENANT_KEY" before "KEY". */
    public static boolean getBoolean(String tenantId, String key) {
        return Boolean.parseBoolean(System.getProperty(tenantId + "_" + key, System.getProperty(key)));
    }

    public static boolean getBooleanExt(String tenantId, String key) {
        return getBoolean(tenantId, key);
    }
}
