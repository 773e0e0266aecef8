package com.melravo.sdk.providers.unity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.RecordingAdListener;
import com.unity3d.services.monetization.UnityMonetization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityFullScreenAdProviderTest {

    @Test
    public void rewardedLoadsWhenThePlacementIsReadyAndRewardsOnCompletion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingAdListener listener = new RecordingAdListener();
        UnityMonetization.placements.add("unity-rewarded");
        UnityFullScreenAdProvider provider = new UnityFullScreenAdProvider(activity, "unity-game", "u:unity-rewarded", AdType.REWARDED_VIDEO, new AppMediationSettings());
        provider.setListener(listener);
        provider.load(activity);
        listener.expect("loaded");

        assertTrue(provider.showAd(activity));
        listener.expect("opened", "impression", "reward", "closed", "gone");
    }
}
