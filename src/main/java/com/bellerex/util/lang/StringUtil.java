/*
 * Null-tolerant string checks: null counts as empty and as blank, so callers need no null test
 * first.
 */
package com.bellerex.util.lang;

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** Empty, or white space only. */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
