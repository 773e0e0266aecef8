/*
 * Loads and shows an AdMob rewarded ad for the mediation layer. load makes a new RewardedAd per
 * call with an anonymous load callback, arms a LoadTimeout for the current listener and starts the
 * request. The load callback forwards success or a mapped error, unless the timeout already fired.
 * showAd attaches a second callback for the display phase that reports open, reward, impression
 * and close to the listener. Each of these callbacks also logs an event through AdEventTracker.
 * setListener has to come before load, because the timeout keeps the listener it was handed.
 */
package com.melravo.sdk.providers.admob;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard$KeepMethods;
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

public class AdmobRewardedVideoProvider implements AdNetworkAdapter, Proguard$KeepMethods {
    private RewardedAd rewardedAd;

    private String appId;
    private String adUnitId;
    private AdListener listener;
    private LoadTimeout timeoutTimer;
    private AdEventTracker eventTracker;

    /**
     * Guards the call in load only; the constructor also calls MobileAds.initialize
     * unconditionally, so each instance makes that call at construction and again on its first
     * load.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    public AdmobRewardedVideoProvider(Context context, String appId, String adUnitId, AppMediationSettings settings) {
        this.appId = appId;
        this.adUnitId = adUnitId;
        eventTracker = new AdEventTracker(AdNetworkType.ADMOB, AdType.REWARDED_VIDEO, appId, adUnitId);
        timeoutTimer = new LoadTimeout(settings.getLoadAdTimeoutSeconds());
        MobileAds.initialize(context, appId);
    }

    public AdType getAdType() {
        return AdType.REWARDED_VIDEO;
    }

    @Override
    public void load(Context context) {
        try {

            if (!initialized.getAndSet(true)) {
                MobileAds.initialize(context, appId);
            }

            // A new RewardedAd per load, so showAd always refers to the latest request.
            rewardedAd = new RewardedAd(context, adUnitId);
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    try {
                        eventTracker.logEvent("OL");
                        // True means TIMEOUT was already delivered to the listener, so the late
                        // load is logged and dropped.
                        if (timeoutTimer.cancelTimeout()) {
                            return;
                        }
                        if (listener != null) {
                            listener.onLoaded(AdmobRewardedVideoProvider.class.getSimpleName());
                        }
                    } catch (Throwable e) {
                        ErrorReporter.getInstance().report(e);
                    }
                }

                @Override
                public void onRewardedAdFailedToLoad(int adError) {
                    try {
                        // Codes outside the four known AdMob errors become UNKNOWN.
                        AdError error = AdmobUtils.toAdError(adError);
                        eventTracker.logEvent("OF", "re", error.name());
                        // A failure after the timeout fired is dropped like a late load.
                        if (timeoutTimer.cancelTimeout()) {
                            return;
                        }
                        if (listener != null) {
                            listener.onFailedToLoad(error);
                        }
                    } catch (Throwable e) {
                        // A throw while mapping or forwarding still leaves the listener with
                        // INTERNAL_ERROR, and that reason is logged.
                        ErrorReporter.getInstance().report(e);
                        if (listener != null) {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        }
                        eventTracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
                    }
                }
            };

            // Armed before loadAd, so a fast callback finds the task to cancel; if it were armed
            // afterwards, TIMEOUT could follow a real result.
            timeoutTimer.scheduleTimeout(listener);
            AdRequest adRequest = AdmobUtils.buildAdRequest(context);
            rewardedAd.loadAd(adRequest, adLoadCallback);
            eventTracker.logEvent("LC");
        } catch (Throwable e) {
            // On a setup failure the timeout is cancelled, so the listener sees only
            // INTERNAL_ERROR and never a later TIMEOUT.
            Logger.error("error: ", e);
            ErrorReporter.getInstance().report(e);

            timeoutTimer.cancelTimeout();
            if (listener != null) {
                listener.onFailedToLoad(AdError.INTERNAL_ERROR);
            }

            eventTracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
        }

    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        //nothing
    }

    @Override
    public boolean showAd(Context context) {
        eventTracker.logEvent("SC");

        // Nothing is shown and false is returned until the latest ad has loaded.
        if (rewardedAd.isLoaded()) {
            // The show callback reads this provider's listener field each time it runs, so it
            // reaches whichever listener is set at that moment.
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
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
                public void onRewardedAdClosed() {
                    try {
                        // Here the impression is signalled when the ad closes rather than when it
                        // opens, followed by close and then onNoLongerAvailable.
                        if (listener != null) {
                            listener.onImpression();

                            listener.onClosed();
                            listener.onNoLongerAvailable();
                        }


                        eventTracker.logEvent("OI");
                        eventTracker.logEvent("OC");
                    } catch (Throwable e) {
                        Logger.error("error: ", e);
                        ErrorReporter.getInstance().report(e);
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                    try {
                        if (listener != null) {
                            // The amount is passed to Reward as text: an amount of 10 reaches the
                            // listener as "10", while the logged event keeps the number itself.
                            listener.onRewardedVideoCompleted(new Reward(rewardItem.getType(), String.valueOf(rewardItem.getAmount())));
                        }
                        eventTracker.logEvent("ORC", "rn", rewardItem.getType(), "ra", rewardItem.getAmount());
                    } catch (Throwable e) {
                        Logger.error("error: ", e);
                        ErrorReporter.getInstance().report(e);
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(int i) {

                }
            };

            // Precondition: context must be an Activity, otherwise the cast throws
            // ClassCastException, which nothing in this method catches. True means the show was
            // started.
            rewardedAd.show((Activity) context, adCallback);
            return true;
        }

        return false;
    }


}
