/*
 * Wall-clock milliseconds since a System.currentTimeMillis start; negative if the clock moves
 * back.
 */
package com.melravo.sdk.common;

public class TimeUtil {

    public static long elapsedSince(long startMillis) {
        return System.currentTimeMillis() - startMillis;
    }
}
