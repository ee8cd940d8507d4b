// Host platform stand-in: string helpers; the common ones are commons-lang3's.
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
