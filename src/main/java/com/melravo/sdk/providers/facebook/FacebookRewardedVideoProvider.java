/*
 * Adapts an Audience Network rewarded video to the mediation AdNetworkAdapter contract. Unlike the
 * interstitial adapter, the SDK listener is an anonymous class created on each load and bound to
 * that ad. It reads the outer listener, loadTimeout and eventTracker fields, so its callbacks see
 * a later setListener, but the timeout already armed does not. onAdLoaded and onError settle the
 * load against the LoadTimeout, and onRewardedVideoCompleted and onRewardedVideoClosed report
 * reward and close. showAd reports onOpened itself when show succeeds.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard$KeepMethods;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.AdEventTracker;
import com.melravo.sdk.providers.common.LoadTimeout;

import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookRewardedVideoProvider implements AdNetworkAdapter, Proguard$KeepMethods {

    /**
     * This flag belongs to each instance. Together with the constructor's call, it means the first
     * load on each object runs initialize a second time.
     */
    private AtomicBoolean sdkInitialized = new AtomicBoolean(false);

    private RewardedVideoAd rewardedVideoAd;

    private AdListener listener;
    private LoadTimeout loadTimeout;
    private AdEventTracker eventTracker;

    private String placementId;

    public FacebookRewardedVideoProvider(Context context, String appId, String placementId, AppMediationSettings settings) {
        this.placementId = placementId;
        eventTracker = new AdEventTracker(AdNetworkType.FAN, AdType.REWARDED_VIDEO, appId, placementId);
        loadTimeout = new LoadTimeout(settings.getLoadAdTimeoutSeconds());

        // Initialization already starts at construction, using the constructor's context,
        // independently of load.
        FacebookAdHelper.initialize(context);
    }

    /**
     * Releases the current ad, if any, and cancels a pending load timeout. Failures are only
     * reported.
     */
    public void destroy() {
        try {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
            }

            loadTimeout.cancelTimeout();
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public AdType getAdType() {
        return AdType.REWARDED_VIDEO;
    }

    @Override
    public void load(Context context) {
        try {
            // getAndSet lets only the first load on this instance reach initialize.
            if (!sdkInitialized.getAndSet(true)) {
                FacebookAdHelper.initialize(context);
            }

            // Every load creates a new ad, and the listener attached below is bound only to that
            // ad. The ad it replaces is destroyed first.
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
            }
            rewardedVideoAd = new RewardedVideoAd(context, placementId);
            rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        eventTracker.logEvent("OL");

                        // A true result from cancelTimeout stops here: OL is logged but the
                        // listener is not told.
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
                public void onError(Ad ad, AdError adError) {
                    try {
                        // Maps, for example, code 1000 to NETWORK_ERROR; codes outside the five
                        // known ones become UNKNOWN.
                        com.melravo.sdk.mediation.AdError error = FacebookAdHelper.fromErrorCode(adError.getErrorCode());

                        eventTracker.logEvent("OF", "re", error.name());

                        if (loadTimeout.cancelTimeout()) {
                            return;
                        }

                        if (listener != null) {
                            listener.onFailedToLoad(error);
                        }
                    } catch (Throwable e) {
                        Logger.log("error:", e);
                        ErrorReporter.getInstance().report(e);
                        // This is the fallback when mapping or notifying throws: the listener sees
                        // INTERNAL_ERROR.
                        if (listener != null) {
                            listener.onFailedToLoad(com.melravo.sdk.mediation.AdError.INTERNAL_ERROR);
                        }
                        eventTracker.logEvent("OF", "re", com.melravo.sdk.mediation.AdError.INTERNAL_ERROR.name());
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
                public void onRewardedVideoClosed() {
                    try {
                        // Closing sends onClosed and then onNoLongerAvailable, matching the
                        // interstitial adapters.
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
                public void onRewardedVideoCompleted() {
                    try {
                        if (listener != null) {
                            // The reward is passed as null, so listeners must accept a null
                            // Reward. onClosed waits for onRewardedVideoClosed, when the user
                            // leaves the ad.
                            listener.onRewardedVideoCompleted(null);
                        }
                        // ORC is logged whether or not a listener is set.
                        eventTracker.logEvent("ORC");
                    } catch (Throwable e) {
                        Logger.log("error: ", e);
                        ErrorReporter.getInstance().report(e);
                    }
                }
            });

            // The timeout is armed after the SDK listener is attached and before loadAd, and it
            // receives the mediation listener held at this moment.
            loadTimeout.scheduleTimeout(listener);

            rewardedVideoAd.loadAd();
            // LC is logged only after loadAd returns without throwing.
            eventTracker.logEvent("LC");
        } catch (Throwable e) {
            // A failure anywhere in setting up the load ends as UNKNOWN. The inner try keeps
            // errors in this fallback inside load.
            Logger.log("error:", e);
            ErrorReporter.getInstance().report(e);
            try {
                loadTimeout.cancelTimeout();

                if (listener != null) {
                    listener.onFailedToLoad(com.melravo.sdk.mediation.AdError.UNKNOWN);
                }

                eventTracker.logEvent("OF", "re", com.melravo.sdk.mediation.AdError.UNKNOWN.name());
            } catch (Throwable nested) {
                Logger.log("error:", e);
                ErrorReporter.getInstance().report(nested);
            }
        }
    }

    @Override
    public void setListener(AdListener l) {
        listener = l;
    }

    @Override
    public boolean showAd(Context context) {
        // SC is logged even when no ad is ready. A load must come before this call, since
        // rewardedVideoAd is null until then and this method has no catch.
        eventTracker.logEvent("SC");
        if (rewardedVideoAd.isAdLoaded()) {
            // onOpened is sent here on a successful show rather than from an SDK callback, and no
            // OO event is logged.
            boolean shown = rewardedVideoAd.show();
            if (shown && listener != null) {
                listener.onOpened();
            }
            return shown;
        }
        return false;
    }

    /**
     * Passed to onLoaded as the network name.
     */
    public String name() {
        return "FacebookRewardedVideoProvider";
    }

}
