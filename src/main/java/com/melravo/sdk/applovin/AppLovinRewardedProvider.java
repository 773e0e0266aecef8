/*
 * Adapts AppLovin rewarded video ads to the mediation AdNetworkAdapter contract. Each load builds
 * a fresh AppLovinIncentivizedInterstitial, for the parsed zone or without one, preloads it with
 * this object as load listener and arms a LoadTimeout. showAd then plays that same object and
 * routes display and playback callbacks back here. An impression is reported when video playback
 * begins, and a reward only when playback ends fully watched.
 */
package com.melravo.sdk.applovin;

import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventTracker;
import com.melravo.sdk.providers.common.LoadTimeout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Supported ad formats: Rewarded
 */
public class AppLovinRewardedProvider implements AdNetworkAdapter, AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener {

    private AppLovinSdk sdk;
    private String sdkKey;
    private String zoneId;

    /**
     * Replaced on every load; showAd plays whichever instance the latest load created.
     */
    private AppLovinIncentivizedInterstitial rewardedAd;
    private AtomicBoolean loadStarted = new AtomicBoolean(false);

    private AdEventTracker eventLogger;
    private LoadTimeout loadTimeout;

    private AdListener listener;
    private final AppMediationSettings settings;

    public AppLovinRewardedProvider(Context context, String applovinKey, String applovinZoneIds, AppMediationSettings settings){
        this.sdkKey = applovinKey;
        this.zoneId = AppLovinHelper.parseZoneId(applovinZoneIds);
        this.settings = settings;

        // Events carry the raw applovinZoneIds string, not the parsed zoneId.
        this.eventLogger = new AdEventTracker(
                AdNetworkType.APPLOVIN,
                AdType.REWARDED_VIDEO,
                applovinKey,
                applovinZoneIds);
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
        // Reapplies privacy flags before each request; the first load also runs initSdk, which
        // applies them again and creates sdk.
        AppLovinHelper.applyPrivacySettings(context);
        if (!loadStarted.getAndSet(true)) {
            initSdk(context);
        }

        // zoneId is optional for loading an AppLovin ad. When not provided,
        // we request a generic ad. Otherwise, we request an ad for the provided zoneId.
        if (zoneId.isEmpty()) {
            // An empty zoneId, which comes from a config string without exactly four parts,
            // selects the generic rewarded ad.
            rewardedAd = AppLovinIncentivizedInterstitial.create(sdk);
        } else {
            rewardedAd = AppLovinIncentivizedInterstitial.create(zoneId, sdk);
        }
        rewardedAd.preload(this);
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
        // The null argument registers no reward listener, so rewards come only from
        // videoPlaybackEnded, while this object receives playback and display events. Returns true
        // regardless.
        rewardedAd.show(context, null, this, this);
        return true;
    }

    // **************** AppLovinAdLoadListener impl ****************

    @Override
    public void adReceived(AppLovinAd ad) {
        eventLogger.logEvent("OL");
        // The ad stays inside rewardedAd, so nothing is stored here; when cancelTimeout reports
        // true, the listener is skipped.
        if (loadTimeout.cancelTimeout()) {
            return;
        }
        if (listener != null) {
            listener.onLoaded("AppLovinRewardedVideoProvider");
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        AdError adError = AppLovinHelper.mapErrorCode(errorCode);
        eventLogger.logEvent("OF", "re", adError.name());
        // Logged before the timeout check, so failures are tracked even when the listener is not
        // told.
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
        if (listener != null) {
            listener.onOpened();
        }
        eventLogger.logEvent("OO");
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        if (listener != null) {
            listener.onClosed();
            listener.onNoLongerAvailable();
        }
        eventLogger.logEvent("OC");
    }

    // **************** AppLovinAdVideoPlaybackListener impl ****************

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        // Rewarded ads count the impression when playback starts, not at display as interstitials
        // do.
        if (listener != null) {
            listener.onImpression();
        }
        eventLogger.logEvent("OI");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        // A partial view, such as percentViewed 60 with fullyWatched false, gives no reward. A
        // full view reports a Reward built from two empty strings and logs matching empty values.
        if (fullyWatched) {
            if (listener != null) {
                listener.onRewardedVideoCompleted(
                        new Reward("", ""));
            }
            eventLogger.logEvent("ORC",
                    "rn", "",
                    "ra", "");
        }
    }

}
