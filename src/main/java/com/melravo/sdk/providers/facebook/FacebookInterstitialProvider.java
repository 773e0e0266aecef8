/*
 * Adapts an Audience Network interstitial to the mediation AdNetworkAdapter contract. load creates
 * a new ad, registers this object as its SDK listener and arms a LoadTimeout. The SDK then calls
 * onAdLoaded or onError, which settle the load against that timeout, and onInterstitialDisplayed,
 * onLoggingImpression, onAdClicked and onInterstitialDismissed, which forward to the mediation
 * listener. Each step is also logged through the AdEventTracker. load, showAd, destroy and the SDK
 * callbacks catch Throwable and report it rather than letting it reach the caller.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard$KeepMethods;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.AdEventTracker;
import com.melravo.sdk.providers.common.LoadTimeout;

import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookInterstitialProvider implements AdNetworkAdapter, InterstitialAdListener, Proguard$KeepMethods {

    /**
     * This flag belongs to each instance, so SDK initialization runs once for each provider object
     * on its first load, not once per process.
     */
    private AtomicBoolean sdkInitialized = new AtomicBoolean(false);

    private InterstitialAd interstitialAd;

    private AdListener listener;
    private String placementId;
    private LoadTimeout loadTimeout;
    private AdEventTracker eventTracker;

    /**
     * The context is not kept; the ad is built later from the context passed to load.
     */
    public FacebookInterstitialProvider(Context context, String appId, String placementId, AppMediationSettings settings) {
        this.placementId = placementId;
        eventTracker = new AdEventTracker(AdNetworkType.FAN, AdType.INTERSTITIAL, appId, placementId);
        loadTimeout = new LoadTimeout(settings.getLoadAdTimeoutSeconds());
    }

    /**
     * Works before any load, since interstitialAd starts null. Any pending load timeout is
     * cancelled as well, and failures are only reported.
     */
    public void destroy() {
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }

            loadTimeout.cancelTimeout();
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public void load(Context context) {
        try {
            // getAndSet returns the old value, so only the first load on this instance sees false
            // and calls initialize.
            if (!sdkInitialized.getAndSet(true)) {
                FacebookAdHelper.initialize(context);
            }

            // Every load builds a fresh ad object and replaces the reference; the one it replaces
            // is destroyed first.
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
            interstitialAd = new InterstitialAd(context, placementId);
            interstitialAd.setAdListener(this);

            // The timeout is armed before loadAd so that a load callback's cancelTimeout finds it.
            // It receives the listener reference held now, so setListener belongs before load.
            loadTimeout.scheduleTimeout(listener);

            interstitialAd.loadAd();
            eventTracker.logEvent("LC");

        } catch (Throwable e) {
            // Any failure while building or starting the load reaches the listener as UNKNOWN. The
            // nested try keeps a second failure in this fallback from escaping load.
            Logger.log("error:", e);
            ErrorReporter.getInstance().report(e);
            try {
                loadTimeout.cancelTimeout();

                if (listener != null) {
                    listener.onFailedToLoad(AdError.UNKNOWN);
                }
                eventTracker.logEvent("OF", "re", AdError.UNKNOWN.name());
            } catch (Throwable nested) {
                Logger.log("error:", e);
                ErrorReporter.getInstance().report(nested);
            }
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        try {
            eventTracker.logEvent("OIC");

            if (listener != null) {
                listener.onInterstitialClicked();
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        try {
            eventTracker.logEvent("OL");

            // When cancelTimeout returns true, OL is still logged but the listener hears nothing
            // from this callback.
            if (loadTimeout.cancelTimeout()) {
                return;
            }

            if (listener != null) {
                listener.onLoaded(name());
            }
        } catch (Throwable e) {
            Logger.log("error:", e);
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void onError(Ad ad, com.facebook.ads.AdError adError) {
        try {
            // For example, error code 1002 becomes LOAD_TOO_FREQUENTLY and is logged under re
            // before the listener sees it.
            AdError error = FacebookAdHelper.fromErrorCode(adError.getErrorCode());

            eventTracker.logEvent("OF", "re", error.name());

            if (loadTimeout.cancelTimeout()) {
                return;
            }

            if (listener != null) {
                listener.onFailedToLoad(error);
            }
        } catch (Throwable e) {
            // If anything above throws, the failure is reported to the listener as INTERNAL_ERROR
            // instead.
            Logger.log("error:", e);
            ErrorReporter.getInstance().report(e);

            if (listener != null) {
                listener.onFailedToLoad(AdError.INTERNAL_ERROR);
            }
            eventTracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        try {
            // A dismissal is reported as onClosed followed by onNoLongerAvailable, both only when
            // a listener is set. The OC event is logged either way.
            if (listener != null) {
                listener.onClosed();
                listener.onNoLongerAvailable();
            }

            eventTracker.logEvent("OC");
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        try {
            if (listener != null) {
                listener.onOpened();
            }

            eventTracker.logEvent("OO");
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        try {
            if (listener != null) {
                listener.onImpression();
            }

            eventTracker.logEvent("OI");
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void setListener(AdListener l) {
        listener = l;
    }

    @Override
    public boolean showAd(Context context) {
        try {
            eventTracker.logEvent("SC");

            // Returns whatever show reports. Any exception, including the one from a null
            // interstitialAd when load was never called, ends in false.
            return interstitialAd.show();
        } catch (Throwable e) {
            Logger.log("error:", e);
            ErrorReporter.getInstance().report(e);
        }

        return false;
    }

    /**
     * Passed to onLoaded as the network name.
     */
    public String name() {
        return "FacebookInterstitialProvider";
    }
}
