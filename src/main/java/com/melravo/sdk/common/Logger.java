/*
 * Static wrapper over android.util.Log that keeps the tag and debug switch in shared static
 * fields. Each single-argument method delegates to its Throwable form with null, so every level
 * ends in one Log call.
 */
package com.melravo.sdk.common;

import android.util.Log;

/**
 * The SDK's log. Debug lines (log) are written only while debug logging is enabled; info, warn
 * and error are always written. Every line goes out under the one tag set here.
 */
public class Logger {
    /**
     * Read on every call, so setTag changes the tag for all later lines from any caller.
     */
    private static String tag = "piq";
    private static boolean debugEnabled;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setTag(String logTag) {
        tag = logTag;
    }

    public static void log(String message) {
        log(message, null);
    }

    public static void log(String message, Throwable t) {
        if (debugEnabled) {
            Log.d(tag, message, t);
        }
    }

    public static void info(String message) {
        Log.i(tag, message);
    }

    public static void warn(String message) {
        warn(message, null);
    }

    public static void warn(String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * Marks a call that should never happen. It is logged with the caller's stack rather than
     * thrown, so a host app keeps running.
     */
    public static void failAssertion() {
        // A new AssertionError is created here, so its stack trace begins in this method with the
        // caller's frame directly below.
        error("Assertion failed", new AssertionError());
    }
}
