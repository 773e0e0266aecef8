/*
 * Runs the Vungle full-screen adapter in REWARDED_VIDEO mode through a failed init and then a
 * successful one. The static Vungle.initFails switch makes the first load end in INTERNAL_ERROR;
 * it is reset in finally, and the same adapter instance then loads and shows.
 */
package com.melravo.sdk.providers.vungle;


import android.app.Activity;

import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.RecordingAdListener;
import com.vungle.warren.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VungleFullScreenAdProviderTest {

    // The first init fails, as without a network; the next load tries it again.
    @Test
    public void rewardedWaitsForInitLoadsAndRewardsOnCompletion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingAdListener listener = new RecordingAdListener();
        VungleFullScreenAdProvider provider = new VungleFullScreenAdProvider(activity, "vungle-app", "vungle-rewarded", AdType.REWARDED_VIDEO, new AppMediationSettings());
        Vungle.initFails = true;
        try {
            // The listener is set by hand because loadAndShow, which also sets it, only runs after
            // this first load.
            provider.setListener(listener);
            provider.load(activity);
            listener.expect("failed INTERNAL_ERROR");
        } finally {
            Vungle.initFails = false;
        }
        // Here "impression" comes after "closed", unlike the other adapters' tests, and expect
        // checks that order exactly.
        listener.loadAndShow(provider, activity, "opened", "reward", "closed", "impression", "gone");
    }
}
