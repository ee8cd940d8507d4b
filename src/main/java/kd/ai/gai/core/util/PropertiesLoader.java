/*
 * Reads one key from a properties file found on the class path through this class's class loader,
 * loading the file afresh on each call.
 */
package kd.ai.gai.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读类路径中的配置文件的一项；没有该文件或该项时为 null。
 */
public class PropertiesLoader {
    public static String getProperty(String fileName, String key) {
        try (InputStream in = PropertiesLoader.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(key);
        } catch (IOException e) {
            return null;
        }
    }
}
