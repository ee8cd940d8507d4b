// Host platform stand-in: array helpers; the common ones are commons-lang3's.
package kd.bos.dataentity.utils;

public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
