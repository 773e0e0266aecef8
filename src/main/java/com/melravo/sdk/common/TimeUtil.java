package com.melravo.sdk.common;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

    public static long elapsedSince(long startMillis) {
        return System.currentTimeMillis() - startMillis;
    }

    /**
     * Hours, minutes and seconds, e.g. 3725000 ms gives "1:02:05".
     */
    public static String formatDuration(Locale locale, long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        return String.format(locale, "%d:%02d:%02d", hours, minutes, seconds);
    }
}
