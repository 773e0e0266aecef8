/*
 * Connects one ironSource rewarded video placement to the mediation listener through the shared
 * IronSourceAdProvider singleton, mirroring the interstitial adapter. This object is passed as the
 * callback on loadAd and showAd, and its on* methods log an event and forward it. It differs in
 * forwarding the reward on completion, with the reward's name and amount logged, and in dropping
 * clicks.
 */
package com.melravo.sdk.providers.ironsource;

import android.app.Activity;
import android.content.Context;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventTracker;

import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceRewardedVideoProvider implements AdNetworkAdapter, AdListener {

    /**
     * Guards initialization for each instance: only the first load on this object calls
     * initialize.
     */
    private AtomicBoolean sdkInitialized = new AtomicBoolean(false);

    private AdListener listener;
    private final String instanceId;
    private final AdType adType = AdType.REWARDED_VIDEO;
    private final String placementKey;
    private final AppMediationSettings settings;
    private AdEventTracker eventTracker;

    public IronSourceRewardedVideoProvider(Activity activity, String appId, String placementId, AppMediationSettings settings) {
        instanceId = appId;
        placementKey = IronSourceAdProvider.parseSuffix(placementId);
        this.settings = settings;
        eventTracker = new AdEventTracker(AdNetworkType.IRONSOURCE, adType, appId, placementId);
    }

    public void destroy() {
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void load(Context context) {
        if (!sdkInitialized.getAndSet(true)) {
            // Requires an Activity context because of the cast. The load timeout seconds are
            // handed to the shared provider.
            IronSourceAdProvider.getInstance().initialize((Activity) context, instanceId, settings.getLoadAdTimeoutSeconds());
        }

        eventTracker.logEvent("LC");
        IronSourceAdProvider.getInstance().loadAd(new IronSourceAdProvider.PlacementKey(AdType.REWARDED_VIDEO, placementKey), this);
    }

    @Override
    public void onClosed() {
        if (listener != null) {
            listener.onClosed();
            listener.onNoLongerAvailable();
        }

        eventTracker.logEvent("OC");
    }

    @Override
    public void onFailedToLoad(AdError error) {
        // Failures are logged and forwarded as received, with no mapping or retry here.
        eventTracker.logEvent("OF", "re", error.name());
        if (listener != null) {
            listener.onFailedToLoad(error);
        }
    }

    @Override
    public void onImpression() {
        if (listener != null) {
            listener.onImpression();
        }

        eventTracker.logEvent("OI");
    }

    @Override
    public void onInterstitialClicked() {
    }

    @Override
    public void onLoaded(String adNetwork) {
        // adNetwork is ignored in favour of this class's fixed name.
        eventTracker.logEvent("OL");

        if (listener != null) {
            listener.onLoaded("IronSourceRewardedVideoProvider");
        }
    }

    @Override
    public void onNoLongerAvailable() {
    }

    @Override
    public void onOpened() {
        if (listener != null) {
            listener.onOpened();
        }

        eventTracker.logEvent("OO");
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        if (listener != null) {
            // The shared provider's reward is passed on as it came, and the event logs it too.
            listener.onRewardedVideoCompleted(reward);
        }
        // Expects a non-null reward, since its name and amount are read for the rn and ra fields.
        // ORC is logged after the listener is told.
        eventTracker.logEvent("ORC", "rn", reward.getName(), "ra", reward.getAmount());
    }

    @Override
    public void setListener(AdListener l) {
        listener = l;
    }

    @Override
    public boolean showAd(Context context) {
        eventTracker.logEvent("SC");

        final IronSourceAdProvider.PlacementKey adKey = new IronSourceAdProvider.PlacementKey(AdType.REWARDED_VIDEO, placementKey);
        // Nothing is shown and false is returned when the shared provider has no ready ad for this
        // key. Unlike the interstitial adapter, no warning is logged.
        if (!IronSourceAdProvider.getInstance().isReady(adKey)) {
            return false;
        }

        IronSourceAdProvider.getInstance().showAd(adKey, this);

        return true;
    }

}
