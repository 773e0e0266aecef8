/*
 * Static helpers built around a Handler bound to the main looper, which is created once when the
 * class loads. Lookups of the device id, package name and host app version all go through the
 * given Context. The version lookups share one PackageManager query whose failure they map to null
 * or 0.
 */
package com.melravo.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * The main looper, and the facts about the device and host app that the SDK reads.
 */
public class MainThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        // Queued behind pending messages even when already on the main thread, and the boolean
        // result of Handler.post is ignored.
        handler.post(runnable);
    }

    /**
     * Runs at once when called on the main thread, else posts.
     */
    public static void runOnMainThread(Runnable runnable) {
        // Comparing loopers identifies the main thread, and a thread without a looper gets null,
        // which never matches.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * The device's ANDROID_ID, or "" where the device gives none, so it can always be hashed.
     */
    public static String getDeviceId(Context context) {
        return StringUtil.nullToEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getHostAppId(Context context) {
        // Same value as getPackageName, since both read Context.getPackageName.
        return context.getPackageName();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The host app's version name, or null when the package can't be read.
     */
    public static String getHostAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * The host app's version code, or 0 when the package can't be read.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 request only the basic package fields, which include versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // This null is what gives the two callers their null and 0 fallbacks.
            return null;
        }
    }

    public static boolean isActivityFinishing(Activity activity) {
        return activity.isFinishing();
    }
}
