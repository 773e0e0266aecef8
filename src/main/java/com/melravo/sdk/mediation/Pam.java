/*
 * Static entry point for the host app. init sets up the SDK services once, load and show calls go
 * to AdsManager, and consent and custom properties go to preferences and MediationParams. init
 * must run first, because it initializes preferences and the events sender and sets the app id
 * that makes a repeat call do nothing. startPreloading fetches mediation instructions off the main
 * thread and passes them to Preloader. On failure it retries after delays taken from a shared
 * RetryBackoff. Test devices, logging settings and debug flags are held in static fields that
 * other SDK code reads.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.melravo.sdk.BuildInfo;
import com.melravo.sdk.SdkPreferences;
import com.melravo.sdk.common.DevMode;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Hashing;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThread;
import com.melravo.sdk.common.Proguard$KeepMethods;
import com.melravo.sdk.common.RetryBackoff;
import com.melravo.sdk.common.SdkInitializer;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Pam implements Proguard$KeepMethods {
    private static String appId;
    private static boolean debugReloadMediationInstructions;

    /**
     * One backoff is shared by all preloading attempts. It is reset on success and advanced on
     * each failed fetch.
     */
    private static RetryBackoff retryBackoff = new RetryBackoff(15, 600);
    /**
     * A single thread, used only to schedule preload retries.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Test device ids for each provider name, filled by setProviderTestDevices. A new array for
     * the same provider replaces the earlier one.
     */
    private static Map<String, String[]> providerTestDevices = new HashMap<>();
    private static String deviceHash;

    public static void addAdsManagerListener(@NonNull AdsListener listener) {
        AdsManager.addListener(listener);
    }

    public static String getAppId() {
        return appId;
    }

    public static String getDeviceHash() {
        return deviceHash;
    }

    public static int getPamSdkVersion() {
        try {
            // The build number is parsed as an integer, and a non-numeric build string reports
            // version 0.
            return Integer.parseInt(BuildInfo.getBuildNumber());
        } catch(Exception e) {
            return 0;
        }
    }

    public static String[] getProviderTestDevices(String provider) {
        return providerTestDevices.get(provider);
    }


    public static void init(Context appContext, final String id) {
        // appId is set only after every init step below, so a second call after a successful init
        // returns here. A call that threw partway through leaves appId null and can run again.
        if (appId != null) {
            return;
        }

        // Everything below uses the application context rather than the caller's context, which
        // may be an activity.
        Context context = appContext.getApplicationContext();

        setStrictModeInDebug();

        SdkInitializer.init(context);
        SdkPreferences.init(context);
        EventsSender.init(context);

        setDeviceHash(context);

        ErrorReporter errorReporter = ErrorReporter.getInstance();
        // These version values are attached to error reports made from here on.
        errorReporter.setValue("SDK_version", String.valueOf(getPamSdkVersion()));
        errorReporter.setValue("MI_version", "8");

        appId = id;

        EventsSender eventsSender = EventsSender.getInstance();
        // EventsSender.init above must come before this getInstance. The queued startup event
        // carries the device id, SDK version, host app id and host app version.
        eventsSender.enqueue(new EventsSender.Event(
                "AI",
                "di", MainThread.getDeviceId(context),
                "pv", getPamSdkVersion(),
                "hi", MainThread.getHostAppId(context),
                "hv", MainThread.getHostAppVersion(context)));

    }

    public static boolean isDebugReloadMediationInstructions() {
        return debugReloadMediationInstructions;
    }

    public static boolean isLoaded(@NonNull final AdType adType, @NonNull final String placement) {
        return AdsManager.isReady(adType, placement);
    }

    public static void loadInterstitial(@NonNull final Activity activity, @NonNull final String placement) {
        // Posted to the main thread, so callers may invoke this from any thread.
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdsManager.loadInterstitial(activity, placement, false);
            }
        });
    }

    public static void loadRewardedVideo(@NonNull final Activity activity, @NonNull final String placement) {
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdsManager.loadRewardedVideo(activity, placement, false);
            }
        });
    }

    public static void setCustomProperty(String name, String value) {
        // Names are stored with a leading underscore: "level" becomes "_level", and "_level" stays
        // as it is.
        if (!name.startsWith("_")) {
            name = "_" + name;
        }
        MediationParams.putGlobalParam(name,  value);
    }

    public static void setDebugLogEnabled(boolean enabled) {
        Logger.setDebugEnabled(enabled);
    }

    public static void setDebugReloadMediationInstructions(boolean value) {
        debugReloadMediationInstructions = value;
    }

    private static void setDeviceHash(Context context) {
        String deviceId = MainThread.getDeviceId(context);
        try {
            // Uppercasing uses the English locale, so the result does not depend on the device
            // language, and any '=' characters are stripped.
            deviceHash = Hashing.hash(deviceId).toUpperCase(Locale.ENGLISH).replaceAll("=", "").trim();
        } catch (NoSuchAlgorithmException | IOException e) {
            Logger.error("Can't get device hash:", e);
            // If hashing fails, a fixed marker is stored, so getDeviceHash returns a value after
            // init even then.
            deviceHash = "__UNKNOWN__";
        }
    }

    public static void setLogTag(String logTag) {
        Logger.setTag(logTag);
    }


    public static void setProviderTestDevices(String provider, String[] testDevices) {
        providerTestDevices.put(provider, testDevices);
    }

    private static void setStrictModeInDebug() {
        // In dev mode, StrictMode logs disk and network access on the calling thread and leaked
        // SQLite or closeable objects. Otherwise only a version banner is logged.
        if (DevMode.isEnabled()) {
            Log.w("piq", "**** Running in PIQ development mode *****");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        } else {
            Log.w("piq", "**** PIQ " + BuildInfo.getVersionName() + " Built: " + BuildInfo.getBuildDate() + " Initialized *****");
        }
    }

    public static void setUserConsent(Context aContext, GdprConsent consent) {
        // Saved right away so the consent choice is stored at once.
        SdkPreferences.getInstance(aContext).setGdprConsent(consent);
        SdkPreferences.getInstance(aContext).savePreferences();
    }

    public static void setUserUnderAgeOfConsent(Context aContext, boolean isUserUnderAgeOfConsent) {
        SdkPreferences.getInstance(aContext).setAgeRestricted(isUserUnderAgeOfConsent);
        SdkPreferences.getInstance(aContext).savePreferences();
    }

    @UiThread
    public static boolean showInterstitial(@NonNull String placement) {
        return AdsManager.showInterstitial(placement);
    }

    @UiThread
    public static boolean showRewardedVideo(@NonNull String placement) {
        return AdsManager.showRewardedVideo(placement);
    }

    public static void startPreloading(final Activity activity) {
        // The fetch runs on a background thread, and onPostExecute runs on the main thread.
        new AsyncTask<Activity, Void, MediationInstructions>() {
            @Override
            protected MediationInstructions doInBackground(Activity... params) {

                try {
                    return new MediationInstructionsLoader(activity).fetchInstructions();
                } catch (IOException e) {
                    // Network errors are only logged, while unparsable instructions are reported
                    // with the raw text attached. Both return null, and null triggers a retry.
                    ErrorReporter.getInstance().log("Could not preload ads,  reason: " + e.getMessage());
                } catch (InstructionsParseException ipe) {
                    ErrorReporter.getInstance().setValue("mi", ipe.getRawInstructions());
                    ErrorReporter.getInstance().reportException(new IllegalStateException("got instructions syntax exception", ipe));
                }
                return null;
            }

            @Override
            protected void onPostExecute(MediationInstructions mediationInstructions) {
                // A finishing activity ends the chain, so no retry is scheduled once the activity
                // is going away.
                if (activity == null || MainThread.isActivityFinishing(activity)) {
                    return;
                }
                if (mediationInstructions != null) {
                    retryBackoff.reset();
                    Preloader.startPreloading(
                            mediationInstructions.getMediationSettings(),
                            activity,
                            mediationInstructions.getPreloadedPlacements().placements);
                } else {
                    retryBackoff.backOff();
                    // The backoff is advanced before the delay is read, so even the first retry
                    // waits the advanced delay.
                    final long retryTime = retryBackoff.getDelayMillis();
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // The retry re-enters startPreloading with the same activity and
                            // repeats the whole fetch.
                            startPreloading(activity);
                        }
                    }, retryTime, TimeUnit.MILLISECONDS);
                }
            }

        }.execute();
    }

    public enum GdprConsent {
        PERSONALIZED(1),
        NON_PERSONALIZED(0),
        UNKNOWN(-1);

        private int code;

        GdprConsent(int code) {
            this.code = code;
        }

        /**
         * Any code other than 1 or 0 maps to UNKNOWN; for example, 7 gives UNKNOWN.
         */
        public static GdprConsent fromCode(int code) {
            switch (code) {
                case 1:
                    return PERSONALIZED;
                case 0:
                    return NON_PERSONALIZED;
                case -1:
                    return UNKNOWN;
                default:
                    return UNKNOWN;
            }
        }

        public int getCode() {
            return code;
        }
    }
}
