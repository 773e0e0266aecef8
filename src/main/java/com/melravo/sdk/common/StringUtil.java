/*
 * Null-tolerant string helpers: isEmpty treats null like an empty string, and nullToEmpty replaces
 * null while passing other strings through unchanged.
 */
package com.melravo.sdk.common;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
