/*
 * Holds small shared helpers for trace logging; the only one renders an exception's stack trace as
 * text.
 */
package kd.ai.gai.core.trace.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志用的通用方法。
 */
public class CommonUtil {
    /** 异常的堆栈文本。 */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        // The StringWriter collects the same output printStackTrace would write to the console,
        // including causes.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
