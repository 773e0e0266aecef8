/*
 * Keeps one FullScreenAdController per placement, meaning a name plus an ad type, in static state.
 * The controller is created on the first load request, and its callbacks are relayed to every
 * registered AdsListener with the placement attached. Show and ready checks look the controller up
 * with an equal Placement that is built fresh each time. Availability is tracked separately, so
 * listeners get onStatusChange only on real transitions: a load marks a placement available and a
 * no-longer-available callback marks it unavailable.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard$Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class AdsManager {

    /**
     * Keyed by value-equal Placement, so the same name loaded as an interstitial and as a rewarded
     * video gets two independent controllers; entries are only added, never removed.
     */
    private static Map<Placement, FullScreenAdController> adLoaders = new HashMap<>(2);
    /**
     * Call order is registration order; adding the same listener twice makes it hear every event
     * twice.
     */
    private static List<AdsListener> listeners = new ArrayList<>();
    /**
     * Holds the last reported availability per placement; a placement with no entry yet counts as
     * unknown, so its first state always fires onStatusChange.
     */
    private static Map<Placement, AdState> adStates = new HashMap<>(2);

    private static void notifyClosed(Placement placement) {
        for (AdsListener listener : listeners) {
            listener.onClosed(placement.placementName, placement.adType);
        }
    }

    private static void notifyImpression(Placement placement) {
        for (AdsListener listener : listeners) {
            listener.onImpression(placement.placementName, placement.adType);
        }
    }

    private static void notifyInterstitialClicked(Placement placement) {
        for (AdsListener listener : listeners) {
            listener.onInterstitialClicked(placement.placementName);
        }
    }

    /**
     * AdsListener has no callback of its own for this event; listeners learn of it only through
     * onStatusChange, and only if the placement was not already unavailable.
     */
    private static void notifyNoLongerAvailable(Placement placement) {
        setState(placement, AdState.UNAVAILABLE);
    }

    private static void notifyOpened(Placement placement) {
        for (AdsListener listener : listeners) {
            listener.onOpened(placement.placementName, placement.adType);
        }
    }

    /**
     * Returns true only when a controller exists, is not loading and reports ready, and then only
     * if showAd succeeds; every other path logs and returns false.
     */
    private static boolean showIfReady(@NonNull Placement placement) {
        FullScreenAdController adLoader = adLoaders.get(placement);
        if (adLoader == null) {
            Logger.error("called, but unknown ad: " + placement.placementName);
            return false;
        }

        // Checked before readiness, so a placement that reports isLoading is refused even if
        // isReady would be true.
        if (adLoader.isLoading()) {
            Logger.error("called but still loading: " + placement.placementName);
            return false;
        }

        if (adLoader.isReady()) {
            return adLoader.showAd();
        } else {
            Logger.error("called but not ready: " + placement.placementName);
            return false;
        }
    }

    static void loadRewardedVideo(@NonNull @UiThread Activity activity, @NonNull String placement, boolean forceStartFirstWaterfall) {
        Placement adPlacement = new Placement(placement, AdType.REWARDED_VIDEO);
        loadAd(activity, adPlacement, forceStartFirstWaterfall);
    }

    static void loadInterstitial(@NonNull @UiThread Activity activity, @NonNull String placement, boolean forceStartFirstWaterfall) {
        Placement adPlacement = new Placement(placement, AdType.INTERSTITIAL);
        loadAd(activity, adPlacement, forceStartFirstWaterfall);
    }

    static boolean showRewardedVideo(@NonNull String placementName) {
        return showIfReady(new Placement(placementName, AdType.REWARDED_VIDEO));
    }

    /**
     * The controller and its relay listener are built only on the first call for a placement, and
     * the activity is used only then; later calls reuse that controller and just trigger another
     * load.
     */
    private static void loadAd(@NonNull @UiThread final Activity activity, @NonNull final Placement placement, boolean forceStartFirstWaterfall) {
        FullScreenAdController fullScreenAdController = adLoaders.get(placement);
        if (fullScreenAdController == null) {
            fullScreenAdController = new FullScreenAdController(activity, placement.placementName, placement.adType);
            adLoaders.put(placement, fullScreenAdController);
            // Each callback captures this placement, which is how placement-free AdListener events
            // become AdsListener events that name the placement and type.
            fullScreenAdController.setListener(new AdListener() {
                @Override
                public void onClosed() {
                    AdsManager.notifyClosed(placement);
                }

                @Override
                public void onFailedToLoad(AdError errorCode) {
                    AdsManager.notifyFailedToLoad(placement, errorCode);
                }

                @Override
                public void onImpression() {
                    AdsManager.notifyImpression(placement);
                }

                @Override
                public void onInterstitialClicked() {
                    AdsManager.notifyInterstitialClicked(placement);
                }

                @Override
                public void onLoaded(String adNetworkName) {
                    AdsManager.notifyLoaded(placement, adNetworkName);
                }

                @Override
                public void onNoLongerAvailable() {
                    AdsManager.notifyNoLongerAvailable(placement);
                }

                @Override
                public void onOpened() {
                    AdsManager.notifyOpened(placement);
                }

                @Override
                public void onRewardedVideoCompleted(Reward reward) {
                    AdsManager.notifyRewardedVideoCompleted(placement, reward);
                }
            });
        }

        fullScreenAdController.loadAd(forceStartFirstWaterfall);
    }

    private static void notifyRewardedVideoCompleted(Placement placement, Reward reward) {
        for (AdsListener listener : listeners) {
            listener.onRewardedVideoCompleted(placement.placementName, reward);
        }
    }

    private static void notifyFailedToLoad(Placement placement, AdError errorCode) {
        for (AdsListener listener : listeners) {
            listener.onFailedToLoad(placement.placementName, placement.adType, errorCode);
        }
    }

    private static void notifyLoaded(Placement placement, String adNetworkName) {
        // The state is set before onLoaded is sent, so onStatusChange(AVAILABLE), when it fires,
        // reaches listeners first. Two loads in a row send onLoaded twice but onStatusChange only
        // once.
        setState(placement, AdState.AVAILABLE);
        for (AdsListener listener : listeners) {
            listener.onLoaded(placement.placementName, placement.adType, adNetworkName);
        }
    }

    static boolean showInterstitial(@NonNull String placementName) {
        return showIfReady(new Placement(placementName, AdType.INTERSTITIAL));
    }

    /**
     * Unlike showIfReady, this does not consult isLoading, so it can report true while a show call
     * for the same placement returns false.
     */
    static boolean isReady(@NonNull AdType adType, @NonNull String placement) {
        Placement adPlacement = new Placement(placement, adType);
        FullScreenAdController fullScreenAdController = adLoaders.get(adPlacement);
        if (fullScreenAdController == null) {
            return false;
        }
        return fullScreenAdController.isReady();
    }

    private static void setState(Placement placement, AdState newState) {
        // put returns the previous value, or null for a first entry, so one call both stores the
        // new state and supplies the value to compare.
        AdState previous = adStates.put(placement, newState);
        if (previous != newState) {
            for (AdsListener listener : listeners) {
                listener.onStatusChange(placement.placementName, placement.adType, newState);
            }
        }
    }

    /**
     * No events are buffered, so a listener added after a load has finished does not hear that
     * load.
     */
    static void addListener(@NonNull AdsListener listener) {
        listeners.add(listener);
    }

    /**
     * Map key for every static map here; equals and hashCode both use the name and the type, which
     * lets a freshly built Placement find the stored entry.
     */
    public static class Placement implements Proguard$Keep {
        String placementName;
        AdType adType;

        Placement(String placementName, AdType adType) {
            this.placementName = placementName;
            this.adType = adType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || Placement.class != o.getClass()) return false;
            Placement placement = (Placement) o;
            return placementName.equals(placement.placementName) &&
                    adType == placement.adType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(placementName, adType);
        }

        @NonNull
        @Override
        public String toString() {
            return "Placement{" +
                    "placementName='" + placementName + '\'' +
                    ", adType=" + adType +
                    '}';
        }
    }
}
