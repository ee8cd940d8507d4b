// Host platform stand-in: configuration values, read from the settings (system properties).
package kd.bos.util;

public class ConfigurationUtil {
    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
