/*
 * Exposes the Pam mediation API to Unity as static methods whose callbacks carry only strings.
 * init must run first. It initialises Pam, stores the Unity listener and registers one AdsListener
 * that forwards each ad event with enums turned into their names, then starts preloading. Load and
 * show requests are posted to the main thread and return at once, while the ready checks query Pam
 * directly on the calling thread. The forwarders read the static listener at each event, so they
 * send to whichever listener was stored last.
 */
package com.melravo.sdk.unity;

import android.app.Activity;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThread;
import com.melravo.sdk.common.Proguard$Keep;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdState;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AdsListener;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;

public class PamUnityPlugin implements Proguard$Keep {

    /**
     * Null until init. Every forwarder checks it, so events that arrive while it is null are
     * dropped.
     */
    private static PamUnityPluginListener unityPluginListener;

    public static int getPamSdkVersion() {
        return Pam.getPamSdkVersion();
    }

    public static void init(Activity activity, String publisherId, PamUnityPluginListener unityPluginListener) {
        Pam.init(activity, publisherId);

        // Stored before the forwarder is registered, so events raised as soon as it is added
        // already find the listener.
        PamUnityPlugin.unityPluginListener = unityPluginListener;

        Pam.addAdsManagerListener(new AdsListener() {
            @Override
            public void onClosed(String slotId, AdType adType) {
                if (PamUnityPlugin.unityPluginListener != null) {
                    // Enum values reach Unity as their name() strings; for example,
                    // AdType.INTERSTITIAL becomes "INTERSTITIAL".
                    PamUnityPlugin.unityPluginListener.onClosed(slotId, adType.name());
                }
            }

            @Override
            public void onFailedToLoad(String slotId, AdType adType, AdError error) {
                if (PamUnityPlugin.unityPluginListener != null) {
                    PamUnityPlugin.unityPluginListener.onFailedToLoad(slotId, adType.name(), error.name());
                }
            }

            @Override
            public void onImpression(String slotId, AdType adType) {
                if (PamUnityPlugin.unityPluginListener != null) {
                    PamUnityPlugin.unityPluginListener.onImpression(slotId, adType.name());
                }
            }

            @Override
            public void onInterstitialClicked(String slotId) {
                if (PamUnityPlugin.unityPluginListener != null) {
                    PamUnityPlugin.unityPluginListener.onInterstitialClicked(slotId);
                }
            }

            @Override
            public void onLoaded(String slotId, AdType adType, String mediationProvider) {
                if (PamUnityPlugin.unityPluginListener != null) {
                    PamUnityPlugin.unityPluginListener.onLoaded(slotId, adType.name(), mediationProvider);
                }
            }

            @Override
            public void onOpened(String slotId, AdType adType) {
                if (PamUnityPlugin.unityPluginListener != null) {
                    PamUnityPlugin.unityPluginListener.onOpened(slotId, adType.name());
                }
            }

            @Override
            public void onRewardedVideoCompleted(String slotId, Reward reward) {
                if (PamUnityPlugin.unityPluginListener != null) {
                    // The Reward object is split into its name and amount, because the Unity side
                    // takes only strings.
                    PamUnityPlugin.unityPluginListener.onRewardedVideoCompleted(slotId, reward.getName(), reward.getAmount());
                }
            }

            @Override
            public void onStatusChange(String slotId, AdType adType, AdState status) {
                if (PamUnityPlugin.unityPluginListener != null) {
                    PamUnityPlugin.unityPluginListener.onStatusChange(slotId, adType.name(), status.name());
                }
            }
        });

        // Preloading starts only after the forwarder is registered, so its load results reach
        // Unity.
        Pam.startPreloading(activity);
    }

    public static boolean isInterstitialReady(String slotId) {
        // Answers on the caller's thread without posting, so a load still queued on the main
        // thread is not yet counted.
        return Pam.isLoaded(AdType.INTERSTITIAL, slotId);
    }

    public static boolean isRewardedVideoReady(String slotId) {
        return Pam.isLoaded(AdType.REWARDED_VIDEO, slotId);
    }

    public static void loadInterstitial(final Activity activity, final String slotId) {
        // Posted to the main thread, so this returns before the load starts. The outcome arrives
        // through onLoaded or onFailedToLoad.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                Pam.loadInterstitial(activity, slotId);
            }
        });
    }

    public static void loadRewardedVideo(final Activity activity, final String slotId) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                Pam.loadRewardedVideo(activity, slotId);
            }
        });
    }

    private static void logInterstitialNotInitialized(String slotId) {
        Logger.warn(String.format("Interstitial with slotId: %s  was not initialized. call initInterstitial(%s) first.", slotId, slotId));
    }

    public static void setCustomProperty(String key, String value) {
        Pam.setCustomProperty(key, value);
    }

    public static void setDebugLogEnabled(boolean isEnabled) {
        Pam.setDebugLogEnabled(isEnabled);
    }

    public static void setProviderTestDevice(String type, String id) {
        // The single id is wrapped in a one-element array, so each call passes exactly one device
        // for the given provider type.
        Pam.setProviderTestDevices(type, new String[]{id});
    }

    public static void showInterstitial(final String slotId) {

        // Posted like the loads. Whether anything plays is reported later through onOpened and the
        // other callbacks, not through a return value.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                Pam.showInterstitial(slotId);
            }
        });

    }

    public static void showRewardedVideo(final String slotId) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                Pam.showRewardedVideo(slotId);
            }
        });

    }

}
