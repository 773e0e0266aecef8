/*
 * Covers the IronSource interstitial and rewarded adapters and the error mapping in
 * IronSourceAdProvider. The show tests give the adapters ids of the form "a:b:name" and go through
 * loadAndShow; the interstitial test then turns the static IronSource.fill off for one more load
 * and expects exactly one NO_FILL. The mapping test calls IronSourceAdProvider directly: it
 * registers the listener for a placement that was never loaded, feeds show-failed callbacks for
 * it, and reads the mapped errors off the listener.
 */
package com.melravo.sdk.providers.ironsource;


import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.RecordingAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IronSourceProvidersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecordingAdListener listener = new RecordingAdListener();

    @Test
    public void interstitialLoadsShowsAndTheNextLoadWaitsForItsOwnAnswer() throws Exception {
        IronSourceInterstitialProvider provider = new IronSourceInterstitialProvider(activity, "ironsource-app", "a:b:ironsource-interstitial", new AppMediationSettings());
        listener.loadAndShow(provider, activity, "opened", "impression", "closed", "gone");

        IronSource.fill = false;
        try {
            provider.load(activity);
            listener.expect("failed NO_FILL");
        } finally {
            // Restored in finally so a failed expect does not leave the static switch off for the
            // tests that follow.
            IronSource.fill = true;
        }
    }

    @Test
    public void rewardedLoadsAndRewards() throws Exception {
        IronSourceRewardedVideoProvider provider = new IronSourceRewardedVideoProvider(activity, "ironsource-app", "a:b:ironsource-rewarded", new AppMediationSettings());
        listener.loadAndShow(provider, activity, "opened", "impression", "reward", "closed", "gone");
    }

    /**
     * toAdError is reached through a failed show, which hands the listener the mapped error.
     */
    @Test
    public void errorCodesMapToAdErrors() throws Exception {
        IronSourceAdProvider provider = new IronSourceAdProvider();
        // The listener is registered through showAd on a placement nothing loaded, so the
        // failed-show callbacks below are delivered to it.
        provider.showAd(new IronSourceAdProvider.PlacementKey(AdType.INTERSTITIAL, "never-loaded"), listener);
        // Traced against the expectation below: 501, 505, 506 and 508 give INVALID_REQUEST, 502
        // and 510 give INTERNAL_ERROR, 509 gives NO_FILL, 520 gives NETWORK_ERROR, and 1 gives
        // UNKNOWN.
        for (int code : new int[] {501, 505, 506, 508, 502, 510, 509, 520, 1}) {
            provider.onInterstitialAdShowFailed("never-loaded", new IronSourceError(code, ""));
        }
        // A null error maps to INTERNAL_ERROR, the tenth entry; that all ten arrive also shows a
        // failed show does not unhook the listener.
        provider.onInterstitialAdShowFailed("never-loaded", null);
        listener.expect("failed INVALID_REQUEST", "failed INVALID_REQUEST", "failed INVALID_REQUEST",
                "failed INVALID_REQUEST", "failed INTERNAL_ERROR", "failed INTERNAL_ERROR", "failed NO_FILL",
                "failed NETWORK_ERROR", "failed UNKNOWN", "failed INTERNAL_ERROR");
    }
}
