/*
 * Checks the Unity full-screen adapter in REWARDED_VIDEO mode: with the placement marked ready
 * before the adapter exists, a load reports "loaded" and a show yields opened, impression, a bare
 * reward, closed and gone.
 */
package com.melravo.sdk.providers.unity;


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
        // The name added here is the part after "u:" in the id passed to the adapter below, and it
        // is added before construction and load.
        UnityMonetization.placements.add("unity-rewarded");
        UnityFullScreenAdProvider provider = new UnityFullScreenAdProvider(activity, "unity-game", "u:unity-rewarded", AdType.REWARDED_VIDEO, new AppMediationSettings());
        listener.loadAndShow(provider, activity, "opened", "impression", "reward", "closed", "gone");
    }
}
