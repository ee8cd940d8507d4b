/*
 * Formats the current time as fourteen digits in the JVM's default time zone.
 */
package kd.ai.gai.plugin.export.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * 当前时间，可用于文件名
     * @return yyyyMMddHHmmss
     */
    public static String getNowString() {
        // Because the digits have a fixed width, these strings sort in time order.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
