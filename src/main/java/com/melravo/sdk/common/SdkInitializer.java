/*
 * Loads a random UUID user id from a private preferences file, or creates and stores one, then
 * caches it in a volatile static field for getUserId.
 */
package com.melravo.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives this install its user id: made once, then kept in the app's preferences across runs.
 */
public class SdkInitializer {
    private static volatile String userId;

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("piqUser", Context.MODE_PRIVATE);
        String id = prefs.getString("u", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background, but the id is cached in memory straight away
            // regardless.
            prefs.edit().putString("u", id).apply();
        }
        userId = id;
    }

    public static String getUserId() {
        // Null until init has run.
        return userId;
    }
}
