/*
 * Adapts Vungle full-screen ads, interstitial or rewarded video, to the mediation AdNetworkAdapter
 * contract. load runs on a background thread. It starts or joins one shared SDK init, waits on its
 * latch and applies the stored GDPR consent. It then asks Vungle to load the placement and blocks
 * on the shared PlacementStateTracker until the static callbacks set READY or NO_FILL, and posts
 * the outcome to the main thread. showAd plays the cached ad and passes start and end to the
 * listener. The context, app id, latch, tracker and load callback are static, so every instance
 * shares one SDK session.
 */
package com.melravo.sdk.providers.vungle;

import android.content.Context;

import com.melravo.sdk.SdkPreferences;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.MainThread;
import com.melravo.sdk.common.Proguard$KeepMethods;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.providers.common.AdEventTracker;
import com.melravo.sdk.providers.common.PlacementStateTracker;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VungleFullScreenAdProvider implements AdNetworkAdapter, Proguard$KeepMethods {

    /**
     * Overwritten by every constructor call; only the static init reads it.
     */
    private static Context appContext;
    private static String appId;
    /**
     * Volatile so the loading thread sees the latch that the synchronized init has just published;
     * a count of 1 means an init is still running.
     */
    private static volatile CountDownLatch initLatch;
    /**
     * Shared by all instances and keyed by placement id; both the init callback and loadAdCallback
     * write to it, and the load threads wait on it.
     */
    private static PlacementStateTracker placementStates = new PlacementStateTracker();
    private final AdType adType;
    private final String placementId;
    private final AppMediationSettings settings;
    private AdEventTracker eventTracker;
    private AdListener listener;

    public VungleFullScreenAdProvider(Context context,String appId, String placementId, AdType type, AppMediationSettings settings) {
        appContext = context.getApplicationContext();
        adType = type;
        // All instances must share one app id, because the SDK is initialised with this static
        // value. For example, a provider built with id A and then one with id B throws here, while
        // a second one with id A passes.
        if (VungleFullScreenAdProvider.appId != null && !VungleFullScreenAdProvider.appId.equals(appId)) {
            throw new IllegalStateException("Vungle App can use only one Vungle app Id.");
        }
        VungleFullScreenAdProvider.appId = appId;
        this.placementId = placementId;
        this.settings = settings;
        this.eventTracker = new AdEventTracker(AdNetworkType.VUNGLE, type, appId, placementId);
    }

    /**
     * Only one init runs at a time: while a latch is still counting, callers wait on that one.
     * Once it has opened, on success or error, the next call starts a fresh init with a new latch.
     * Synchronized, so two loads that meet here start one init, not two.
     */
    private static synchronized void initializeVungleSdk() {
        if (initLatch != null && initLatch.getCount() > 0) {
            // no need to create new initLatch if one is
            // already active, just reuse it to wait for init
            return;
        }

        final String msgPrefix = "Failed to initialize: ";
        initLatch = new CountDownLatch(1);

        // Both onSuccess and onError count the latch down, so waiting loaders are released either
        // way and must check Vungle.isInitialized() themselves.
        Vungle.init(appId, appContext, new InitCallback() {
            @Override
            public void onSuccess() {
                initLatch.countDown();
            }

            // Ads the SDK caches by itself are marked READY, so a load waiting on that placement
            // can end with success.
            public void onAutoCacheAdAvailable(String placementId) {
                placementStates.setState(placementId, PlacementStateTracker.State.READY);
            }

            @Override
            public void onError(Throwable exception) {
                initLatch.countDown();
                Logger.error(msgPrefix, exception);
            }
        });
    }

    /**
     * Called once playback ends. A completed rewarded video fires the reward callback first, then
     * close, impression and no-longer-available in that order. When no listener is set, nothing
     * here is logged either, unlike the other notify methods.
     */
    private void notifyAdEnd(boolean completed) {
        if (listener != null) {
            if (completed && adType == AdType.REWARDED_VIDEO) {
                // No Reward object is built, so the listener receives null.
                listener.onRewardedVideoCompleted(null);
                eventTracker.logEvent("ORC");
            }

            listener.onClosed();
            listener.onImpression();

            listener.onNoLongerAvailable();

            eventTracker.logEvent("OC");
            eventTracker.logEvent("OI");
        }
    }

    private void notifyAdLoaded() {
        if (listener != null) {
            listener.onLoaded("VungleFullScreenAd");
        }

        eventTracker.logEvent("OL");
    }

    private void notifyAdStart() {
        if (listener != null) {
            listener.onOpened();
        }

        eventTracker.logEvent("OO");
    }

    private void notifyFailedToLoad() {
        if (listener != null) {
            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
        }

        eventTracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void load(final Context context) {
        // A new thread is used because the steps below block on the init latch and on the
        // placement state; listener calls are posted back to the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // A failed init is tried again by the next load.
                    if (initLatch == null || !Vungle.isInitialized()) {
                        initializeVungleSdk();
                    }
                    // Waits at most the configured seconds. The return value is ignored, so a
                    // timeout falls through to the isInitialized check below, and that reports a
                    // load failure.
                    initLatch.await(settings.getVungleMaxSecondsToWaitForInit(), TimeUnit.SECONDS);

                    if (Vungle.isInitialized()) {
                        final Pam.GdprConsent consent = SdkPreferences.getInstance(context).getGdprConsent();
                        // UNKNOWN consent leaves Vungle's own setting untouched. PERSONALIZED maps
                        // to opted in, and any other known value maps to opted out.
                        if (consent != Pam.GdprConsent.UNKNOWN) {
                            Vungle.updateConsentStatus(
                                    consent == Pam.GdprConsent.PERSONALIZED ?
                                            Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT,
                                    "1.0.0");
                        }

                        // The state is reset before loadAd so that the wait below reacts to the
                        // outcome of this request, which loadAdCallback sets.
                        placementStates.setState(placementId, PlacementStateTracker.State.LOADING);

                        Vungle.loadAd(placementId, loadAdCallback);

                        eventTracker.logEvent("LC");

                        // The timeout is passed as seconds times 1000, so 30 becomes 30000. A null
                        // result is treated like NO_FILL below.
                        final PlacementStateTracker.State state = placementStates
                                .waitForState(placementId, settings.getLoadAdTimeoutSeconds() * 1000,
                                        PlacementStateTracker.State.READY,
                                        PlacementStateTracker.State.NO_FILL
                                );

                        MainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == null || state == PlacementStateTracker.State.NO_FILL) {
                                        notifyFailedToLoad();
                                    } else {
                                        notifyAdLoaded();
                                    }
                                }
                            });
                    } else {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyFailedToLoad();
                            }
                        });
                    }
                } catch (Throwable e) {
                    // Any throwable, including an interrupted wait, is logged, reported and turned
                    // into a load failure on the main thread.
                    Logger.error("error: ", e);
                    ErrorReporter.getInstance().report(e);
                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyFailedToLoad();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void destroy() {

    }

    @Override
    public boolean showAd(Context context) {
        // Logged before the ready check, so the attempt is recorded even when nothing plays.
        eventTracker.logEvent("SC");
        // Returns false without playing when the placement has nothing playable. True only means
        // that playback was requested, and start and end arrive later through the callback.
        if (Vungle.canPlayAd(placementId)) {
            Vungle.playAd(placementId, null, new PlayAdCallback() {
                @Override
                public void onAdStart(String s) {
                    notifyAdStart();
                }

                @Override
                public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                    notifyAdEnd(completed);
                }

                @Override
                public void onError(String s, Throwable throwable) {
                    Logger.error("Failed to play ad: ", throwable);
                    VungleException e = (VungleException) throwable;
                    // Exception code 9 starts a new SDK init; other play errors are only logged,
                    // and the listener is not told of them.
                    if (e.getExceptionCode() == 9) {
                        // re-init vungle
                        initializeVungleSdk();

                    }
                }
            });
            return true;
        } else {
            Logger.error("Expecting ad to be ready but got can't play: " + placementId);
            return false;
        }
    }

    /**
     * Static and shared by all instances. It reports results only through placementStates by
     * placement id, which the waiting load thread reads.
     */
    private static LoadAdCallback loadAdCallback = new LoadAdCallback() {
        public void onAdLoad(String id) {
            placementStates.setState(id, PlacementStateTracker.State.READY);
        }

        @Override
        public void onError(String id, Throwable throwable) {
            try {
                VungleException ex = (VungleException) throwable;
                // Code 8 returns without setting NO_FILL, so the waiting load ends only on a later
                // READY or on its own timeout.
                if (ex.getExceptionCode() == 8) {
                    return;
                }

                if (ex.getExceptionCode() == 9) {
                    initializeVungleSdk();
                }

            } catch (Exception e) {
            }

            // Reached for every error except code 8, including code 9 after the re-init and any
            // case where the cast throws, so the waiting load ends as a failure.
            placementStates.setState(id, PlacementStateTracker.State.NO_FILL);
            Logger.error("Failed to load: ", throwable);
        }
    };
}
