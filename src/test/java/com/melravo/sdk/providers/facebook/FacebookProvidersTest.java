/*
 * Runs the Facebook interstitial and rewarded adapters through RecordingAdListener.loadAndShow and
 * checks FacebookAdHelper.fromErrorCode. Nothing here switches fill off, so only the filled path
 * is covered, and the rewarded callbacks come as "opened", "impression", a bare "reward", then
 * "closed" and "gone".
 */
package com.melravo.sdk.providers.facebook;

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
public class FacebookProvidersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecordingAdListener listener = new RecordingAdListener();

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        FacebookInterstitialProvider provider = new FacebookInterstitialProvider(activity, "fan-app", "fan-interstitial", new AppMediationSettings());
        listener.loadAndShow(provider, activity, "opened", "impression", "closed", "gone");
    }

    @Test
    public void rewardedCompletesThenClosesOnce() throws Exception {
        FacebookRewardedVideoProvider provider = new FacebookRewardedVideoProvider(activity, "fan-app", "fan-rewarded", new AppMediationSettings());
        // A bare "reward" means onRewardedVideoCompleted got a null reward or one whose name and
        // amount print as nothing; a second "closed" arriving in time would fail the exact
        // comparison in expect.
        listener.loadAndShow(provider, activity, "opened", "impression", "reward", "closed", "gone");
    }

    @Test
    public void errorCodesMapToAdErrors() {
        assertEquals(AdError.NETWORK_ERROR, FacebookAdHelper.fromErrorCode(1000));
        assertEquals(AdError.NO_FILL, FacebookAdHelper.fromErrorCode(1001));
        assertEquals(AdError.LOAD_TOO_FREQUENTLY, FacebookAdHelper.fromErrorCode(1002));
        assertEquals(AdError.SERVER_ERROR, FacebookAdHelper.fromErrorCode(2000));
        assertEquals(AdError.INTERNAL_ERROR, FacebookAdHelper.fromErrorCode(2001));
        // 1003 sits between the mapped 1002 and 2000 and still gives UNKNOWN, so a code between
        // mapped ones is not rounded to a neighbour.
        assertEquals(AdError.UNKNOWN, FacebookAdHelper.fromErrorCode(1003));
    }
}
