// Host platform stand-in: the host's configuration, read from the JVM's system properties.
package kd.bos.session;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }

    public static Integer getInteger(String tenantId, String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
