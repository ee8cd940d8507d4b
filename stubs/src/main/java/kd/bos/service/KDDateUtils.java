// Host platform stand-in: parses dates in the host's formats.
package kd.bos.service;

import java.text.ParseException;
import java.util.Date;

public class KDDateUtils {
    /** The server's clock. */
    public static Date now() {
        return new Date();
    }

    public static Date parseDateTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return KDDateFormatUtils.getDateTimeFormat().parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("不是日期时间: " + text, e);
        }
    }
}
