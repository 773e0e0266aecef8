// Stand-in for the traceback agent's LogUtils.
package com.dralatec.traceback;

import android.util.Log;

public final class LogUtils {
    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
