/*
 * Keeps one process-wide copy of SDK settings and user state, loaded from a private
 * SharedPreferences file on a background thread that starts with the first getInstance or init
 * call. Accessors block on a latch until that load finishes, then read or change only in-memory
 * fields. Nothing reaches disk until savePreferences writes all seven values back. The server URL
 * is the one value that skips the latch; it comes from CustomServer when that is enabled.
 */
package com.melravo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.melravo.sdk.common.CustomServer;
import com.melravo.sdk.mediation.Pam;

import java.util.concurrent.CountDownLatch;

public class SdkPreferences {
    private static SdkPreferences instance;

    private Context appContext;
    private String userCountryCode;
    private long lastSyncTime;
    private String impressionHistory;
    private long installTime;
    private String userRegion;
    private int gdprConsentCode;
    private boolean ageRestricted;
    /**
     * Counted down once in the loader's finally block, so waiting callers are released even if
     * reading the file throws.
     */
    private final CountDownLatch loaded = new CountDownLatch(1);

    /**
     * Fields are filled from the private "piqPrefs" file on a background thread. Every getter,
     * setter and save waits for that thread first, so none reads a default or is overwritten.
     */
    private SdkPreferences(final Context context){
        appContext = context;
        new Thread() {
            @Override
            public void run(){
                try {
                    SharedPreferences prefs = context.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE);
                    userCountryCode = prefs.getString("usercc", null);
                    // A missing key falls back to the current time, so on a fresh install
                    // lastSyncTime and installTime start as now and persist only after the next
                    // save.
                    lastSyncTime = prefs.getLong("lalt", System.currentTimeMillis());
                    impressionHistory = prefs.getString("kpvh", "");
                    installTime = prefs.getLong("kit", System.currentTimeMillis());
                    userRegion = prefs.getString("kui", null);
                    // Absent consent defaults to the UNKNOWN code, which getGdprConsent turns back
                    // into the UNKNOWN enum.
                    gdprConsentCode = prefs.getInt("kgcs", Pam.GdprConsent.UNKNOWN.getCode());
                    ageRestricted = prefs.getBoolean("kiuca", false);
                } finally {
                    loaded.countDown();
                }
            }
        }.start();
    }

    private void awaitLoaded() {
        try {
            loaded.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting further, so the caller may
            // then see fields that are not yet loaded.
            Thread.currentThread().interrupt();
        }
    }

    public  String getServerUrl() {
        if (CustomServer.isEnabled()) {
            return CustomServer.getUrl();
        }

        return "https://server.example";
    }

    public String getImpressionHistory() {
        awaitLoaded();
        return impressionHistory;
    }

    @Nullable
    public String getUserRegion() {
        awaitLoaded();
        return userRegion;
    }

    public boolean isAgeRestricted() {
        awaitLoaded();
        return ageRestricted;
    }

    public void savePreferences() {
        awaitLoaded();
        // apply updates the in-memory preferences at once and writes to disk asynchronously; the
        // keys match those read in the constructor.
        SharedPreferences.Editor editor = appContext.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("usercc", userCountryCode);
        editor.putLong("lalt", lastSyncTime);
        editor.putString("kpvh",impressionHistory);
        editor.putLong("kit",installTime);
        editor.putString("kui", userRegion);
        editor.putInt("kgcs",gdprConsentCode);
        editor.putBoolean("kiuca", ageRestricted);
        editor.apply();
    }

    public void setUserRegion(String userRegion) {
        awaitLoaded();
        this.userRegion = userRegion;
    }

    /**
     * Creating the instance early starts the background load before the first getter needs it.
     */
    public static void init(Context context){
        getInstance(context);
    }

    public long getInstallTime() {
        awaitLoaded();
        return installTime;
    }

    public void setImpressionHistory(String impressionHistory) {
        awaitLoaded();
        this.impressionHistory = impressionHistory;
    }

    public static SdkPreferences getInstance(Context appContext){
        if(instance==null){
            // Only the first call's context is used, and storing its application context keeps the
            // singleton from holding a shorter-lived one.
            instance = new SdkPreferences(appContext.getApplicationContext());
        }
        return instance;
    }

    public Pam.GdprConsent getGdprConsent() {
        awaitLoaded();
        return Pam.GdprConsent.fromCode(gdprConsentCode);
    }

    public String getUserCountryCode() {
        awaitLoaded();
        return userCountryCode;
    }

    public void setUserCountryCode(String usersCountryCode) {
        awaitLoaded();
        this.userCountryCode = usersCountryCode;
    }

    public void setGdprConsent(Pam.GdprConsent gdprConsent) {
        awaitLoaded();
        // Stores only the int code; a null argument throws NullPointerException here.
        this.gdprConsentCode = gdprConsent.getCode();
    }

    public void setAgeRestricted(boolean ageRestricted) {
        awaitLoaded();
        this.ageRestricted = ageRestricted;
    }
}
