// Host platform stand-in: the OpenAPI module: data helpers (null-safe text and number).
package kd.bos.openapi.common.util;

public class DataUtil {

    public static String s(Object value) {
        return value == null ? "" : value.toString();
    }

    public static int i(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
