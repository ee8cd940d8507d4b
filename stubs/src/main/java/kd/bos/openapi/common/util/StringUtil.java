// Host platform stand-in: the OpenAPI module: string helpers.
package kd.bos.openapi.common.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
