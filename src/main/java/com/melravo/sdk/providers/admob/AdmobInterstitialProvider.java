/*
 * Wraps an AdMob interstitial behind the mediation adapter interface, with the class itself
 * registered as AdMob's listener. load builds a fresh ad object, arms a LoadTimeout for the
 * current mediation listener and starts the request. The AdMob callbacks forward to the mediation
 * listener and log an event through AdEventTracker. The load result races the timeout: a load or
 * failure arriving after TIMEOUT was sent is logged but not forwarded. setListener has to run
 * before load, because the timeout keeps the listener it was given when scheduled.
 */
package com.melravo.sdk.providers.admob;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard$KeepMethods;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.AdEventTracker;
import com.melravo.sdk.providers.common.LoadTimeout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter for AdMob InterstitialAds SDK
 */
public class AdmobInterstitialProvider extends AdListener implements AdNetworkAdapter, Proguard$KeepMethods {

    private InterstitialAd interstitialAd;

    private String appId;

    private String adUnitId;

    private LoadTimeout timeoutTimer;

    private com.melravo.sdk.mediation.AdListener listener;
    private AdEventTracker eventTracker;

    /**
     * Per-instance flag, so MobileAds is initialized on the first load of each provider object and
     * skipped on later loads; getAndSet does the check and the set as one step.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    public AdmobInterstitialProvider(Context context, String appId, String adUnitId, AppMediationSettings settings) {
        this.appId = appId;
        this.adUnitId = adUnitId;
        eventTracker = new AdEventTracker(AdNetworkType.ADMOB, AdType.INTERSTITIAL, appId, adUnitId);
        timeoutTimer = new LoadTimeout(settings.getLoadAdTimeoutSeconds());
    }

    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public void load(Context context) {
        try {
            if (!initialized.getAndSet(true)) {
                MobileAds.initialize(context, appId);
            }

            context = context.getApplicationContext();

            // A new ad object is made on every load and replaces the previous one, so showAd only
            // ever looks at the latest request.
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(this);
            AdRequest adRequest = AdmobUtils.buildAdRequest(context);
            // The timeout is armed before the request starts, so a callback that arrives at once
            // still finds a task to cancel instead of letting TIMEOUT fire after a real result.
            timeoutTimer.scheduleTimeout(listener);
            interstitialAd.loadAd(adRequest);
            eventTracker.logEvent("LC");
        } catch (Throwable e) {
            // A failure anywhere in setup is reported as INTERNAL_ERROR, and the timeout is
            // cancelled so the listener does not also get TIMEOUT later.
            Logger.error("error: ", e);
            ErrorReporter.getInstance().report(e);
            eventTracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
            timeoutTimer.cancelTimeout();
            if (listener != null) {
                listener.onFailedToLoad(AdError.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void onAdLoaded() {
        try {
            eventTracker.logEvent("OL");
            // True means the timeout already fired and the listener was told TIMEOUT, so this late
            // load is only logged.
            if (timeoutTimer.cancelTimeout()) {
                return;
            }

            if (listener != null) {
                listener.onLoaded(AdmobInterstitialProvider.class.getSimpleName());
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void setListener(com.melravo.sdk.mediation.AdListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        //nothing
    }

    @Override
    public void onAdLeftApplication() {
        try {
            // AdMob's leaving-the-application callback is what this adapter reports to the
            // listener as a click.
            if (listener != null) {
                listener.onInterstitialClicked();
            }
            eventTracker.logEvent("OIC");
        } catch (Throwable e) {
            Logger.error("error: ", e);
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void onAdClosed() {
        try {

            // Close is always paired with onNoLongerAvailable, in that order, telling the
            // mediation side this ad is used up.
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
    public void onAdFailedToLoad(int errorCode) {
        try {
            // Only four AdMob codes have a counterpart; any other code arrives as UNKNOWN.
            AdError error = AdmobUtils.toAdError(errorCode);
            eventTracker.logEvent("OF", "re", error.name());
            // A failure after the timeout fired is dropped the same way as a late load, since
            // TIMEOUT was already delivered.
            if (timeoutTimer.cancelTimeout()) {
                return;
            }

            if (listener != null) {
                listener.onFailedToLoad(error);
            }
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
            // If mapping or forwarding throws, the listener is still given INTERNAL_ERROR.
            if (listener != null) {
                listener.onFailedToLoad(AdError.INTERNAL_ERROR);
            }
        }
    }

    @Override
    public void onAdOpened() {
        try {
            // Opening counts as the impression, so both are signalled together and both events are
            // logged.
            if (listener != null) {
                listener.onOpened();
                listener.onImpression();
            }
            eventTracker.logEvent("OO");
            eventTracker.logEvent("OI");
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public boolean showAd(Context context) {
        eventTracker.logEvent("SC");
        // Returns false without showing until the latest ad has finished loading; true only means
        // show was called.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }
}
