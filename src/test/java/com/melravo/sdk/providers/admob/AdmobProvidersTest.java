/*
 * Loads and shows the Admob interstitial and rewarded adapters under Robolectric through a shared
 * RecordingAdListener, and checks AdmobUtils.toAdError. Each show test sets the listener, loads,
 * expects "loaded", shows, and then expects the listed callbacks in exactly that order.
 * MobileAds.fill is a static switch, and turning it off makes the next load report NO_FILL, as the
 * first test shows.
 */
package com.melravo.sdk.providers.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.RecordingAdListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdmobProvidersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecordingAdListener listener = new RecordingAdListener();

    /**
     * The switch is static and outlives a test, so it is put back on after every test; otherwise a
     * test ending with fill off would make later loads fail.
     */
    @After
    public void fillAgain() {
        MobileAds.fill = true;
    }

    @Test
    public void interstitialLoadsShowsOnceAndFallsThroughOnNoFill() throws Exception {
        AdmobInterstitialProvider provider = new AdmobInterstitialProvider(activity, "admob-app", "admob-interstitial", new AppMediationSettings());
        listener.loadAndShow(provider, activity, "opened", "impression", "closed", "gone");
        // The ad from the load above was used by its show, so a second show with no new load gives
        // false.
        assertFalse(provider.showAd(activity));

        MobileAds.fill = false;
        provider.load(activity);
        listener.expect("failed NO_FILL");
    }

    @Test
    public void rewardedReportsTheRewardBeforeClosing() throws Exception {
        AdmobRewardedVideoProvider provider = new AdmobRewardedVideoProvider(activity, "admob-app", "admob-rewarded", new AppMediationSettings());
        // The reward entry reads name "reward" and amount 1, and it comes after "opened" but
        // before "impression" and "closed".
        listener.loadAndShow(provider, activity, "opened", "reward reward 1", "impression", "closed", "gone");
    }

    @Test
    public void errorCodesMapToAdErrors() {
        assertEquals(AdError.NO_FILL, AdmobUtils.toAdError(AdRequest.ERROR_CODE_NO_FILL));
        assertEquals(AdError.INVALID_REQUEST, AdmobUtils.toAdError(AdRequest.ERROR_CODE_INVALID_REQUEST));
        assertEquals(AdError.NETWORK_ERROR, AdmobUtils.toAdError(AdRequest.ERROR_CODE_NETWORK_ERROR));
        assertEquals(AdError.INTERNAL_ERROR, AdmobUtils.toAdError(AdRequest.ERROR_CODE_INTERNAL_ERROR));
        // 99 is not one of the listed request codes, so it falls to UNKNOWN.
        assertEquals(AdError.UNKNOWN, AdmobUtils.toAdError(99));
    }
}
