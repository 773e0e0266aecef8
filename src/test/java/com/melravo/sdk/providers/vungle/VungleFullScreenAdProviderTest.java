package com.melravo.sdk.providers.vungle;


import android.app.Activity;

import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.RecordingAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VungleFullScreenAdProviderTest {

    @Test
    public void rewardedWaitsForInitLoadsAndRewardsOnCompletion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingAdListener listener = new RecordingAdListener();
        VungleFullScreenAdProvider provider = new VungleFullScreenAdProvider(activity, "vungle-app", "vungle-rewarded", AdType.REWARDED_VIDEO, new AppMediationSettings());
        listener.loadAndShow(provider, activity, "opened", "reward", "closed", "impression", "gone");
    }
}
