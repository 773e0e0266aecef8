/*
 * Adapts AppLovin interstitial ads to the mediation AdNetworkAdapter contract. load creates the
 * AppLovin SDK on its first call, requests an ad for the parsed zone or a generic one, and arms a
 * LoadTimeout. AppLovin then calls back into the same object, which keeps the received ad, logs
 * tracker events and forwards results to the AdListener. showAd renders the stored ad in a new
 * dialog whose display and click callbacks also land here. setListener should precede load, since
 * the timeout is given the listener held at load time.
 */
package com.melravo.sdk.applovin;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.AdEventTracker;
import com.melravo.sdk.providers.common.LoadTimeout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Supported ad formats: Interstitial
 */
public class AppLovinInterstitialProvider implements AdNetworkAdapter, AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdVideoPlaybackListener {

    private AppLovinSdk sdk;
    private String sdkKey;
    private String zoneId;

    private AppLovinAd loadedAd;
    /**
     * getAndSet flips the flag atomically, so only the first load runs initSdk and later loads
     * reuse sdk.
     */
    private AtomicBoolean loadStarted = new AtomicBoolean(false);

    private AdEventTracker eventLogger;
    private LoadTimeout loadTimeout;

    private AdListener listener;
    private final AppMediationSettings settings;

    public AppLovinInterstitialProvider(Context context, String key, String zoneId, AppMediationSettings settings){
        this.sdkKey = key;
        this.zoneId = AppLovinHelper.parseZoneId(zoneId);
        this.settings = settings;

        // This zoneId is the constructor argument, not the parsed field, so events carry the full
        // config string.
        this.eventLogger = new AdEventTracker(
                AdNetworkType.APPLOVIN,
                AdType.INTERSTITIAL,
                key,
                zoneId);
        this.loadTimeout = new LoadTimeout(settings.getLoadAdTimeoutSeconds());
    }

    private void initSdk(Context context) {
        AppLovinHelper.applyPrivacySettings(context);
        sdk = AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(), context.getApplicationContext());
        if (settings.isInTestMode()) {
            sdk.getSettings().setTestAdsEnabled(true);
        }
    }

    // **************** AdNetworkAdapter impl ****************

    @Override
    public void load(Context context) {
        // Privacy flags are reapplied on every load, so consent changes made since the first load
        // reach AppLovin; the first load applies them twice through initSdk.
        AppLovinHelper.applyPrivacySettings(context);
        if (!loadStarted.getAndSet(true)) {
            initSdk(context);
        }

        // zoneId is optional for loading an AppLovin ad. When not provided,
        // we request a generic ad. Otherwise, we request an ad for the provided zoneId.
        if (zoneId.isEmpty()) {
            sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
        } else {
            sdk.getAdService().loadNextAdForZoneId(zoneId, this);
        }
        // Armed after the request is issued, using whatever listener is set now.
        loadTimeout.scheduleTimeout(listener);
        eventLogger.logEvent("LC");
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(Context context) {
        eventLogger.logEvent("SC");
        // Needs a prior load, since sdk comes from initSdk and loadedAd from adReceived. Always
        // returns true; the outcome reaches the listener through the callbacks below.
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(sdk, context);
        dialog.setAdDisplayListener(this);
        dialog.setAdClickListener(this);
        dialog.setAdVideoPlaybackListener(this);
        dialog.showAndRender(loadedAd);
        return true;
    }

    // **************** AppLovinAdLoadListener impl ****************

    @Override
    public void adReceived(AppLovinAd ad) {
        loadedAd = ad;
        eventLogger.logEvent("OL");
        // When cancelTimeout reports true, this callback sends nothing to the listener, though the
        // ad is kept and the event logged.
        if (loadTimeout.cancelTimeout()) {
            return;
        }
        if (listener != null) {
            listener.onLoaded("AppLovinInterstitialProvider");
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // Clears any ad from an earlier load so it is not reused after a failure.
        loadedAd = null;
        AdError adError = AppLovinHelper.mapErrorCode(errorCode);
        eventLogger.logEvent("OF",
                "re",
                adError.name());
        if (loadTimeout.cancelTimeout()) {
            return;
        }
        if (listener != null) {
            listener.onFailedToLoad(adError);
        }
    }

    // **************** AppLovinAdDisplayListener impl ****************

    @Override
    public void adDisplayed(AppLovinAd ad) {
        // Interstitials count the impression at display time, so onOpened and onImpression fire
        // together.
        if (listener != null) {
            listener.onOpened();
            listener.onImpression();
        }
        eventLogger.logEvent("OO");
        eventLogger.logEvent("OI");
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        if (listener != null) {
            listener.onClosed();
            // After closing, the shown ad is spent, so the listener is also told it is no longer
            // available.
            listener.onNoLongerAvailable();
        }
        eventLogger.logEvent("OC");
    }

    // **************** AppLovinAdClickListener impl ****************

    @Override
    public void adClicked(AppLovinAd ad) {
        eventLogger.logEvent("OIC");
        if (listener != null) {
            listener.onInterstitialClicked();
        }
    }

    // **************** AppLovinAdVideoPlaybackListener impl ****************

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
    }

    /**
     * Playback callbacks leave state and listener untouched for interstitials; display and hide
     * events drive the listener instead.
     */
    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
    }

}
