/*
 * Drives the AppLovin interstitial and rewarded providers through RecordingAdListener's
 * load-and-show helper, passing the event names each show is expected to produce in order. A
 * separate test pins how AppLovinHelper turns AppLovin error codes into AdError values.
 */
package com.melravo.sdk.applovin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.RecordingAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLovinProvidersTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own activity and
     * listener.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecordingAdListener listener = new RecordingAdListener();

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        // Settings are built with their defaults, so nothing in the test changes provider
        // behaviour.
        AppLovinInterstitialProvider provider = new AppLovinInterstitialProvider(activity, "applovin-key", "a:b:c:applovin-interstitial", new AppMediationSettings());
        listener.loadAndShow(provider, activity, "opened", "impression", "closed", "gone");
    }

    @Test
    public void rewardedCountsTheImpressionAtPlaybackAndRewardsAFullView() throws Exception {
        AppLovinRewardedProvider provider = new AppLovinRewardedProvider(activity, "applovin-key", "a:b:c:applovin-rewarded", new AppMediationSettings());
        // The rewarded sequence differs from the interstitial one only by "reward", which falls
        // between "impression" and "closed".
        listener.loadAndShow(provider, activity, "opened", "impression", "reward", "closed", "gone");
    }

    @Test
    public void errorCodesMapToAdErrors() {
        // Three negative codes map to distinct errors, and 204 is the only positive code mapped
        // here.
        assertEquals(AdError.NETWORK_ERROR, AppLovinHelper.mapErrorCode(-103));
        assertEquals(AdError.TIMEOUT, AppLovinHelper.mapErrorCode(-102));
        assertEquals(AdError.DISABLED, AppLovinHelper.mapErrorCode(-22));
        assertEquals(AdError.NO_FILL, AppLovinHelper.mapErrorCode(204));
        // -1 pins the result for a code outside the four mapped above.
        assertEquals(AdError.UNKNOWN, AppLovinHelper.mapErrorCode(-1));
    }
}
