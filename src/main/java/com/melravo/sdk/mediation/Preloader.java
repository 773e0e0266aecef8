/*
 * Keeps configured placements loaded in the background. startPreloading registers a
 * PreloadAdsListener with AdsManager and then requests a load for each placement through
 * loadPlacement. The listener reloads a placement as soon as its state turns UNAVAILABLE. On a
 * load failure it schedules a retry on retryExecutor after a delay from AdRetryDelayCalculator.
 * The retry task only hands off to the main thread through MainThread.post, and the reload itself
 * runs there.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThread;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class Preloader {

    /**
     * The single scheduler thread only times retries; the loads themselves are posted to the main
     * thread.
     */
    static final ScheduledExecutorService retryExecutor = Executors.newScheduledThreadPool(1);

    private static AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Only rewarded video and interstitial are supported; any other ad type throws
     * IllegalStateException, including on retry and status-change reloads.
     */
    static void loadPlacement(@NonNull Activity activityContext, AdsManager.Placement placement) {
        switch (placement.adType) {
            case REWARDED_VIDEO:
                AdsManager.loadRewardedVideo(activityContext, placement.placementName, true);
                break;
            case INTERSTITIAL:
                AdsManager.loadInterstitial(activityContext, placement.placementName, true);
                break;
            default:
                throw new IllegalStateException("Unsupported ad type: " + placement.adType);
        }
    }

    static void startPreloading(final AppMediationSettings mediationSettings, @NonNull final Activity activityContext, @NonNull List<AdsManager.Placement> placements) {
        // Once the flag is set, later calls log a warning and return without registering another
        // listener or loading anything.
        if (started.get()) {
            Logger.warn("PreLoader::startPreloading Already called, aborting.");
            return;
        }
        started.set(true);
        // The listener is registered before the first loads so that their failures and status
        // changes already reach it.
        PreloadAdsListener preLoader = new PreloadAdsListener(mediationSettings, activityContext);
        AdsManager.addListener(preLoader);
        for (AdsManager.Placement placement : placements) {
            loadPlacement(activityContext, placement);
        }
    }

    static final class PreloadAdsListener implements AdsListener {

        final Activity activityContext;
        final AppMediationSettings mediationSettings;

        PreloadAdsListener(AppMediationSettings mediationSettings, Activity activityContext) {
            this.mediationSettings = mediationSettings;
            this.activityContext = activityContext;
        }

        @Override
        public void onFailedToLoad(String placementName, AdType type, AdError error) {
            // Each failure schedules one retry, and a retry that fails again comes back here, so a
            // placement keeps retrying after every failure.
            int delay = AdRetryDelayCalculator.getRetryDelaySeconds(error, mediationSettings);
            Logger.log("Placement " + placementName + "failed to load, reason: '" + error.name() + "' will try again in : " + delay + " seconds.");
            retryExecutor.schedule(new PlacementRetryTask(this, placementName, delay, type), delay, TimeUnit.SECONDS);
        }

        @Override
        public void onStatusChange(String placementName, AdType adType, AdState adState) {
            // Reloads immediately, with no delay, whenever a placement reports UNAVAILABLE.
            if (adState == AdState.UNAVAILABLE) {
                loadPlacement(activityContext, new AdsManager.Placement(placementName, adType));
            }
        }

        @Override
        public void onLoaded(String placementName, AdType type, String provider) {
            //no action required
        }

        @Override
        public void onClosed(String placementName, AdType type) {
            //no action required
        }

        @Override
        public void onOpened(String placementName, AdType type) {
            //no action required
        }

        @Override
        public void onImpression(String placementName, AdType type) {
            //no action required
        }

        @Override
        public void onInterstitialClicked(String placementName) {
            //no action required
        }

        @Override
        public void onRewardedVideoCompleted(String placementName, Reward reward) {
            //no action required
        }

        /**
         * Runs on retryExecutor's thread when the delay expires and forwards the reload to the
         * main thread; outer links back to the listener for its activity.
         */
        class PlacementRetryTask implements Runnable {

            final String placementName;
            final int delay;
            final AdType adType;
            final PreloadAdsListener outer;

            PlacementRetryTask(PreloadAdsListener outer, String placementName, int delay, AdType type) {
                this.outer = outer;
                this.placementName = placementName;
                this.delay = delay;
                adType = type;
            }

            @Override
            public void run() {
                MainThread.post(new PlacementReloadTask(this));
            }

            /**
             * Runs on the main thread and rebuilds the placement from the stored name and type
             * before loading it with the listener's activity.
             */
            class PlacementReloadTask implements Runnable {

                final PlacementRetryTask outer;

                PlacementReloadTask(final PlacementRetryTask outer) {
                    this.outer = outer;
                }

                @Override
                public void run() {
                    Preloader.loadPlacement(outer.outer.activityContext, new AdsManager.Placement(outer.placementName, outer.adType));
                }
            }
        }
    }
}
