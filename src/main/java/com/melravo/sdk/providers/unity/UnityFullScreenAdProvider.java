/*
 * Shows one Unity Monetization placement, interstitial or rewarded video, as an AdNetworkAdapter.
 * load starts a background thread that initializes Unity once per provider, passes GDPR consent as
 * metadata, and blocks in UnityMonetizationHelper.loadPlacement until the placement is ready,
 * fails or times out. The outcome is posted to the main thread as onLoaded or onFailedToLoad.
 * showAd shows the placement only if Unity reports it ready and of type SHOW_AD, and forwards
 * start and finish events to the listener. Each step is also logged through the AdEventTracker
 * under short event codes.
 */
package com.melravo.sdk.providers.unity;

import android.app.Activity;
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
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen (interstitial and rewarded video) ad provider backed by Unity Monetization.
 */
@SuppressWarnings("unused")
public class UnityFullScreenAdProvider implements AdNetworkAdapter, Proguard$KeepMethods {

    private final String gameId;
    private final AdType adType;
    private final AppMediationSettings settings;
    private final String placementId;
    /**
     * Per-instance flag, so each provider calls initialize on its first load only; a second
     * provider for the same game calls it again.
     */
    private AtomicBoolean loadStarted = new AtomicBoolean(false);
    private AdEventTracker tracker;
    /**
     * May be null until setListener is called; every callback checks it before use.
     */
    private AdListener listener;

    public UnityFullScreenAdProvider(
            Activity activity, String gameId, String astPlacementId, AdType adType, AppMediationSettings settings) {
        // Unity is addressed by the second colon-separated part, e.g. "x:abc" gives "abc", while
        // the tracker keeps the full id; an id without a colon throws here.
        placementId = astPlacementId.split(":")[1];
        this.adType = adType;
        this.settings = settings;
        this.gameId = gameId;
        tracker = new AdEventTracker(AdNetworkType.UNITY, adType, gameId, astPlacementId);
    }

    public AdType getAdType() {
        return adType;
    }

    public void destroy() {
    }

    @Override
    public void load(final Context context) {
        // A separate thread is needed because loadPlacement blocks until the placement settles or
        // the timeout passes.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (! loadStarted.getAndSet(true)) {
                        // On the first load, context must be an Activity; otherwise the cast
                        // throws and the catch below reports INTERNAL_ERROR.
                        UnityMonetizationHelper.initialize((Activity) context, gameId, settings.isInTestMode());
                    }
                    tracker.logEvent("LC");
                    Pam.GdprConsent gdprConsent = SdkPreferences.getInstance(context).getGdprConsent();
                    // Consent metadata is written only when known, true for PERSONALIZED and false
                    // for other known values, and before the placement is loaded.
                    if (gdprConsent != Pam.GdprConsent.UNKNOWN) {
                        MetaData metaData = new MetaData(context);
                        metaData.set("gdpr.consent", gdprConsent == Pam.GdprConsent.PERSONALIZED);
                        metaData.commit();
                    }
                    // The callback runs on this background thread, so each outcome is posted to
                    // the main thread before the listener is touched.
                    UnityMonetizationHelper.loadPlacement(placementId, new PlacementLoadCallback() {
                        @Override
                        public void onLoaded() {
                            MainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onLoaded("UnityFullScreenAd");
                                    }
                                    tracker.logEvent("OL");
                                }
                            });
                        }

                        @Override
                        public void OnLoadFailed() {
                            MainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFailedToLoad(AdError.NO_FILL);
                                    }
                                    tracker.logEvent("OF", "re", AdError.NO_FILL.name());
                                }
                            });
                        }
                    }, settings.getLoadAdTimeoutSeconds());
                } catch (Throwable t) {
                    Logger.error("error: ", t);
                    ErrorReporter.getInstance().report(t);
                    // A failure anywhere above, including initialization or the cast, ends as
                    // INTERNAL_ERROR; the event is logged even with no listener.
                    if (listener != null) {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailedToLoad(AdError.INTERNAL_ERROR);

                            }
                        });
                    }
                    tracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
                }
            }
        }.start();

    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(Context context) {
        tracker.logEvent("SC");
        try {
            // Returns true only when Unity reports the placement ready and its content type is
            // SHOW_AD, compared ignoring case. A ready placement of another type is reported and
            // gives false, as does any thrown error.
            if (UnityMonetization.isReady(placementId)) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent(placementId);
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ShowAdPlacementContent showAdPlacementContent = (ShowAdPlacementContent) placementContent;
                    Activity activity = (Activity) context;
                    showAdPlacementContent.show(activity, new IShowAdListener() {
                        @Override
                        public void onAdFinished(String placementId, UnityAds.FinishState state) {
                            MainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        // COMPLETED and SKIPPED both count as an impression; only
                                        // COMPLETED on a rewarded video also reports completion,
                                        // with a null reward. ERROR is only logged.
                                        switch (state) {
                                            case COMPLETED:
                                                listener.onImpression();
                                                tracker.logEvent("OI");
                                                if (adType == AdType.REWARDED_VIDEO) {
                                                    listener.onRewardedVideoCompleted(null);
                                                    tracker.logEvent("ORC");
                                                }
                                                break;
                                            case SKIPPED:
                                                listener.onImpression();
                                                tracker.logEvent("OI");
                                                break;
                                            case ERROR:
                                                Logger.error(placementId + " failed to show ");
                                                break;
                                        }
                                        // Whatever the finish state, the listener hears closed and
                                        // then no-longer-available; unlike the load path, the
                                        // tracker events here are logged only when a listener is
                                        // set.
                                        listener.onClosed();
                                        listener.onNoLongerAvailable();
                                        tracker.logEvent("OC");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAdStarted(final String placementId) {
                            MainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onOpened();
                                    }
                                    // The open event is tracked even when no listener is set.
                                    tracker.logEvent("OO");
                                }
                            });
                        }
                    });
                    return true;
                } else {
                    ErrorReporter.getInstance().report(
                            "Got wrong type placement for: " + placementId +
                            " got: " + placementContent.getType());
                }
            }
            return false;
        } catch (Throwable t) {
            Logger.error("error:", t);
            ErrorReporter.getInstance().report(t);
            return false;
        }
    }


}
