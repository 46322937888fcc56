/*
 * Stand-in for the host platform: string checks. isNotBlank takes any object (null -> false,
 * else its string form must hold a non-blank character).
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return o != null && !o.toString().isBlank();
    }
}
