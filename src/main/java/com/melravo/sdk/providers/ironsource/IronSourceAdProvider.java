/*
 * Bridges IronSource's demand-only rewarded video and interstitial API to the SDK's AdListener
 * through one shared instance. initialize registers this object as both IronSource listeners and
 * starts IronSource once. loadAd marks a placement LOADING, asks IronSource to load, and hands the
 * wait to a LoadStateThread. IronSource's load callbacks write READY or NO_FILL into
 * placementStates under the same type-and-id key, which ends that wait. showAd stores the listener
 * that later open, close, click, reward and show-failure callbacks are forwarded to.
 */
package com.melravo.sdk.providers.ironsource;

import android.app.Activity;

import androidx.annotation.UiThread;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.melravo.sdk.SdkPreferences;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.PlacementStateTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class wraps IronSource library and handles ad request/response.
 */
class IronSourceAdProvider implements ISDemandOnlyRewardedVideoListener, ISDemandOnlyInterstitialListener {

    /**
     * Shared between the IronSource load callbacks, which write states, and LoadStateThread, which
     * waits on them; it is package-private so that thread can read it.
     */
    PlacementStateTracker placementStates = new PlacementStateTracker();
    /**
     * The single instance handed out by getInstance; initialize registers this instance as both
     * IronSource listeners.
     */
    private static IronSourceAdProvider instance = new IronSourceAdProvider();
    private String placementId;
    private String appKey;
    private Activity activity;
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set once by initialize from seconds, e.g. 30 s gives 30000 ms, and read by each
     * LoadStateThread as its wait limit.
     */
    long loadTimeoutMillis;
    /**
     * Only showAd sets this, so a newer showAd replaces the listener that every later show
     * callback reaches, whichever placement the callback came from.
     */
    private AdListener listener;

    /**
     * An ad type other than the two handled falls through the switch and nothing is shown, though
     * the listener and placementId are still replaced.
     */
    synchronized void showAd(final PlacementKey placementKey, AdListener adProviderListener) {
        this.listener = adProviderListener;
        placementId = placementKey.placementId;
        switch (placementKey.adType) {
            case REWARDED_VIDEO:
                IronSource.showISDemandOnlyRewardedVideo(placementKey.placementId);
                break;
            case INTERSTITIAL:
                IronSource.showISDemandOnlyInterstitial(placementKey.placementId);
                break;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="ISDemandOnlyRewardedVideoListener">
    @Override
    public void onRewardedVideoAdOpened(String iid) {
        listener.onOpened();
        listener.onImpression();
    }

    @Override
    public void onRewardedVideoAdShowFailed(String iid, IronSourceError error) {
        // A show failure reaches the listener through onFailedToLoad, with the IronSource error
        // mapped by toAdError.
        listener.onFailedToLoad(toAdError(error));
    }

    @Override
    public void onRewardedVideoAdClicked(String iid) {
    }

    @Override
    public void onRewardedVideoAdClosed(String iid) {
        listener.onClosed();
    }

    @Override
    public void onRewardedVideoAdRewarded(String iid) {
        listener.onRewardedVideoCompleted(new Reward("", ""));
    }

    @Override
    public void onRewardedVideoAdLoadSuccess(String iid) {
        // The key must be built exactly as PlacementKey.toKey builds it, or the LoadStateThread
        // waiting on that placement never sees this state.
        placementStates.setState(PlacementKey.keyOf(AdType.REWARDED_VIDEO, iid), PlacementStateTracker.State.READY);
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String iid, IronSourceError ironSourceError) {
        placementStates.setState(PlacementKey.keyOf(AdType.REWARDED_VIDEO, iid), PlacementStateTracker.State.NO_FILL);
    }
    // </editor-fold defaultstate="collapsed" >

    // <editor-fold defaultstate="collapsed" desc="ISDemandOnlyInterstitialListener">
    @Override
    public void onInterstitialAdReady(String iid) {
        placementStates.setState(PlacementKey.keyOf(AdType.INTERSTITIAL, iid), PlacementStateTracker.State.READY);
    }

    @Override
    public void onInterstitialAdLoadFailed(String iid, IronSourceError ironSourceError) {
        placementStates.setState(PlacementKey.keyOf(AdType.INTERSTITIAL, iid), PlacementStateTracker.State.NO_FILL);
    }

    @Override
    public void onInterstitialAdOpened(String iid) {
        // As for rewarded videos, opening counts as the impression.
        listener.onOpened();
        listener.onImpression();
    }

    @Override
    public void onInterstitialAdClosed(String iid) {
        listener.onClosed();
    }

    @Override
    public void onInterstitialAdShowFailed(String iid, IronSourceError error) {
        listener.onFailedToLoad(toAdError(error));
    }

    @Override
    public void onInterstitialAdClicked(String iid) {
        listener.onInterstitialClicked();
    }
    // </editor-fold defaultstate="collapsed" >

    public static IronSourceAdProvider getInstance() {
        return instance;
    }

    @UiThread
    void initialize(Activity activity, String appKey, long loadTimeoutSeconds) {
        // getAndSet makes only the first call take effect; later calls keep the first activity,
        // app key and timeout even if they pass others.
        if (! initialized.getAndSet(true)) {
            this.appKey = appKey;
            this.activity = activity;
            this.loadTimeoutMillis = loadTimeoutSeconds * 1000;
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.initISDemandOnly(activity, appKey,
                    IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);
        }
    }

    @UiThread
    void loadAd(PlacementKey placementKey, AdListener appListener) {
        // Uses the activity stored by initialize, so initialize must run first. Consent is passed
        // on only when known: PERSONALIZED gives true, and any other known value gives false.
        Pam.GdprConsent gdprConsent = SdkPreferences.getInstance(activity).getGdprConsent();
        if (gdprConsent != Pam.GdprConsent.UNKNOWN) {
            IronSource.setConsent(gdprConsent == Pam.GdprConsent.PERSONALIZED);
        }
        // The last load's state is cleared first, so the wait below ends on this load's answer.
        placementStates.setState(placementKey.toKey(), PlacementStateTracker.State.LOADING);
        switch (placementKey.adType) {
            case REWARDED_VIDEO:
                IronSource.loadISDemandOnlyRewardedVideo(placementKey.placementId);
                break;
            case INTERSTITIAL:
                IronSource.loadISDemandOnlyInterstitial(placementKey.placementId);
                break;
        }
        // The wait runs on its own thread, so this UI-thread method returns at once; that thread
        // is given appListener for the outcome.
        new LoadStateThread(this, placementKey, appListener).start();
    }

    /**
     * Asks IronSource directly rather than reading placementStates; any ad type other than the two
     * handled throws IllegalStateException.
     */
    synchronized boolean isReady(PlacementKey placementKey) {
        switch (placementKey.adType) {
            case REWARDED_VIDEO:
                return IronSource.isISDemandOnlyRewardedVideoAvailable(placementKey.placementId);
            case INTERSTITIAL:
                return IronSource.isISDemandOnlyInterstitialReady(placementKey.placementId);
            default:
                throw new IllegalStateException("no such type: " + placementKey.adType);
        }
    }

    /**
     * Maps IronSource error codes to AdError in groups; a null error gives INTERNAL_ERROR and any
     * code not listed gives UNKNOWN.
     */
    private static AdError toAdError(IronSourceError ironSourceError) {
        if (ironSourceError == null) {
            return AdError.INTERNAL_ERROR;
        }

        // IronSource error codes
        switch (ironSourceError.getErrorCode()) {
            case 501:
            case 505:
            case 506:
            case 508:
                return AdError.INVALID_REQUEST;
            case 502:
            case 510:
                return AdError.INTERNAL_ERROR;
            case 509:
                return AdError.NO_FILL;
            case 520:
                return AdError.NETWORK_ERROR;
            default:
                return AdError.UNKNOWN;
        }
    }

    /**
     * Identifies a placement by ad type and IronSource id, with equality and hash built from both
     * fields; placementId must be non-null for equals, and both fields must be non-null for
     * hashCode.
     */
    static class PlacementKey {
        AdType adType;
        String placementId;

        public PlacementKey(AdType adType, String placementId) {
            this.adType = adType;
            this.placementId = placementId;
        }

        String toKey() {
            return keyOf(adType, placementId);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            PlacementKey that = (PlacementKey) o;

            if (adType != that.adType) {
                return false;
            }
            return placementId.equals(that.placementId);
        }

        @Override
        public int hashCode() {
            int result = adType.hashCode();
            result = 31 * result + placementId.hashCode();
            return result;
        }

        /**
         * Joins the ad type's short id and the placement id with a colon; toKey and the listener
         * callbacks both use it, so the same placement yields the same tracker key.
         */
        static String keyOf(AdType adType, String placementId) {
            return adType.getShortId() + ":" + placementId;
        }
    }

    // Returns the third colon-separated part of the id.
    static String parseSuffix(String placementId) {
        // An id with fewer than three colon-separated parts throws ArrayIndexOutOfBoundsException;
        // e.g. "a:b:c:d" gives "c".
        return placementId.split(":")[2];
    }
}
