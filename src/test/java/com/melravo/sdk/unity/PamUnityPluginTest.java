/*
 * Runs PamUnityPlugin end to end against a local MediationServer built from the instructions.json
 * test resource. Before init, the server's start result is stored in the system property named by
 * CustomServer.PROPERTY. The plugin listener turns each callback into a string in one list, which
 * awaitCallback polls while pumping the main looper. The steps depend on one another: the
 * "preloaded" interstitial must become loaded and ready, then "extra_life" is loaded, shown and
 * rewarded, and finally showing the interstitial must make it unavailable and then available
 * again. The server is stopped in finally whether or not an assertion fails.
 */
package com.melravo.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melravo.server.MediationServer;
import com.melravo.sdk.common.CustomServer;
import com.melravo.sdk.mediation.Pam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PamUnityPluginTest {

    @Test
    public void initPreloadsThePlacementsAndHandsEveryCallbackOnAsStrings() throws Exception {
        // "test-app" is also the app id passed to init below.
        MediationServer server = new MediationServer(
                new File(getClass().getResource("/com/melravo/sdk/mediation/instructions.json").toURI()), "test-app", "DE", 0);
        System.setProperty(CustomServer.PROPERTY, server.start());
        // A CopyOnWriteArrayList lets awaitCallback call contains while callbacks are appended
        // from another thread, without a ConcurrentModificationException.
        List<String> callbacks = new CopyOnWriteArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            PamUnityPlugin.init(activity, "test-app", new PamUnityPluginListener() {
                public void onClosed(String slotId, String adType) { callbacks.add("closed " + slotId + " " + adType); }
                public void onFailedToLoad(String slotId, String adType, String error) { callbacks.add("failed " + slotId + " " + error); }
                public void onImpression(String slotId, String adType) { callbacks.add("impression " + slotId); }
                public void onInterstitialClicked(String slotId) { callbacks.add("clicked " + slotId); }
                public void onLoaded(String slotId, String adType, String provider) { callbacks.add("loaded " + slotId + " " + adType); }
                public void onOpened(String slotId, String adType) { callbacks.add("opened " + slotId); }
                public void onRewardedVideoCompleted(String slotId, String name, String amount) { callbacks.add("reward " + slotId + " " + name + " " + amount); }
                public void onStatusChange(String slotId, String adType, String state) { callbacks.add("status " + slotId + " " + adType + " " + state); }
            });
            assertEquals("test-app", Pam.getAppId());

            awaitCallback(callbacks, "loaded preloaded INTERSTITIAL");
            assertTrue(callbacks.contains("status preloaded INTERSTITIAL AVAILABLE"));
            assertTrue(PamUnityPlugin.isInterstitialReady("preloaded"));
            // The slot "preloaded" holds an interstitial, so asking for a rewarded video there
            // gives false.
            assertFalse(PamUnityPlugin.isRewardedVideoReady("preloaded"));

            PamUnityPlugin.loadRewardedVideo(activity, "extra_life");
            awaitCallback(callbacks, "loaded extra_life REWARDED_VIDEO");
            PamUnityPlugin.showRewardedVideo("extra_life");
            // "coins 50" are the reward's name and amount as strings, joined by
            // onRewardedVideoCompleted above.
            awaitCallback(callbacks, "reward extra_life coins 50");
            // the preloader loads a placement again once its ad is used up
            PamUnityPlugin.showInterstitial("preloaded");
            awaitCallback(callbacks, "status preloaded INTERSTITIAL UNAVAILABLE");
            // Clearing drops the earlier AVAILABLE entry for this slot; without it the next wait
            // would pass at once on that stale entry.
            callbacks.clear();
            awaitCallback(callbacks, "status preloaded INTERSTITIAL AVAILABLE");
        } finally {
            server.stop();
        }
    }

    /**
     * Polls up to 750 rounds of a main-looper idle plus a 20 ms sleep, about 15 seconds, and on
     * failure prints every callback seen so far.
     */
    private static void awaitCallback(List<String> callbacks, String expected) throws InterruptedException {
        for (int i = 0; i < 750 && !callbacks.contains(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no '" + expected + "' in " + callbacks, callbacks.contains(expected));
    }
}
