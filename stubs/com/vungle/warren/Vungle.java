// Stand-in for the Vungle SDK's Vungle: init succeeds unless initFails is on, a load fills the
// placement asked for unless fill is off, and a play starts and completes the ad, which is then used up.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Vungle {
    /** False makes every load fail with NO_SERVE, so a waterfall falls through. */
    public static boolean fill = true;

    /** True makes init fail, as it does without a network; the SDK then stays uninitialized. */
    public static boolean initFails;

    /** The last consent the app passed, or null while it passed none. */
    public static Consent consent;

    /** The code of a load that found no ad to serve. */
    private static final int NO_SERVE = 1;

    /** The code of an init that could not reach the SDK's server. */
    private static final int INIT_FAILED = 2;

    private static final Set<String> loaded = ConcurrentHashMap.newKeySet();
    private static volatile boolean initialized;

    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    /**
     * The appId and context are ignored here, whereas the Vungle SDK initialises for that app id.
     */
    public static void init(String appId, Context context, InitCallback callback) {
        boolean fails = initFails;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fails) {
                callback.onError(new VungleException(INIT_FAILED));
                return;
            }
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
    }

    /**
     * A load works here even before init has succeeded, whereas the Vungle SDK fails it through
     * onError while uninitialized.
     */
    public static void loadAd(String placementId, LoadAdCallback callback) {
        boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) {
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            } else {
                callback.onError(placementId, new VungleException(NO_SERVE));
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /** settings stands for the SDK's ad config, which the adapter leaves out. */
    public static void playAd(String placementId, Object settings, PlayAdCallback callback) {
        if (!loaded.remove(placementId)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onAdStart(placementId);
            callback.onAdEnd(placementId, true, false);
        });
    }
}
