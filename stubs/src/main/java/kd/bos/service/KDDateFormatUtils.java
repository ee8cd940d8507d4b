// Host platform stand-in: the host's date formats.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class KDDateFormatUtils {
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat(DATE_TIME_PATTERN);
    }
}
