// Stand-in for the ironSource SDK's demand-only mode: init completes at once, a load fills the
// instance asked for unless fill is off, and a show opens and closes the ad (granting the reward
// first for a rewarded video), after which it is used up.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {
    /** False makes every load fail with code 509 (no fill), so a waterfall falls through. */
    public static boolean fill = true;

    /** The last consent the app set, or null while it set none. */
    public static Boolean consent;

    private static final Set<String> rewardedVideos = ConcurrentHashMap.newKeySet();
    private static final Set<String> interstitials = ConcurrentHashMap.newKeySet();
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static ISDemandOnlyInterstitialListener interstitialListener;

    public enum AD_UNIT {
        REWARDED_VIDEO, INTERSTITIAL
    }

    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        // Nothing to set up: loads answer at once.
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setConsent(boolean consent) {
        // Only recorded for a run to read; the real SDK passes consent on to its networks.
        IronSource.consent = consent;
    }

    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        boolean filled = fill;
        post(() -> {
            if (filled) {
                rewardedVideos.add(instanceId);
                rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
            } else {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, noFill());
            }
        });
    }

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        boolean filled = fill;
        post(() -> {
            if (filled) {
                interstitials.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            } else {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, noFill());
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return rewardedVideos.contains(instanceId);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return interstitials.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        // An instance not loaded, or already shown, gets no callback here; the real SDK reports a
        // failed show to the listener.
        if (rewardedVideos.remove(instanceId)) {
            post(() -> {
                rewardedVideoListener.onRewardedVideoAdOpened(instanceId);
                rewardedVideoListener.onRewardedVideoAdRewarded(instanceId);
                rewardedVideoListener.onRewardedVideoAdClosed(instanceId);
            });
        }
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        // Likewise; and opened and closed come at once, where the real ad closes when the user
        // does.
        if (interstitials.remove(instanceId)) {
            post(() -> {
                interstitialListener.onInterstitialAdOpened(instanceId);
                interstitialListener.onInterstitialAdClosed(instanceId);
            });
        }
    }

    private static IronSourceError noFill() {
        return new IronSourceError(509, "No fill");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
