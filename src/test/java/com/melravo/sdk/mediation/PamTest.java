/*
 * End-to-end tests of the Pam facade. One MediationServer per class serves instructions.json, and
 * its URL goes into the CustomServer system property the SDK reads for requests. Each test loads
 * and shows ads by placement while a listener appends every callback as a line of text, and await
 * pumps the main looper and polls those lines. The ad network classes expose static fill flags and
 * a last request; tests that change them, or consent, restore them in finally blocks so later
 * tests see the defaults.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.melravo.server.MediationServer;
import com.melravo.sdk.common.CustomServer;
import com.melravo.sdk.common.Hashing;
import com.melravo.sdk.common.Logger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's public calls through Pam, against the mediation server stand-in serving instructions.json.
 */
@RunWith(RobolectricTestRunner.class)
public class PamTest {
    private static final String APP_ID = "test-app";
    private static MediationServer server;
    private static String serverUrl;

    /**
     * Written by listener callbacks and read by await and the asserts. A copy-on-write list lets
     * await iterate while a callback appends.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // A max-age of 0 leaves cached instructions expired at once, unlike the 600 used in the
        // debug-settings test.
        server = new MediationServer(new File(PamTest.class.getResource("instructions.json").toURI()), APP_ID, "DE", 0);
        serverUrl = server.start();
        // Set before any test calls Pam.init. Tests that point it elsewhere must put serverUrl
        // back, or later tests lose their server.
        System.setProperty(CustomServer.PROPERTY, serverUrl);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initPam() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init runs before every test, but only the first call's app id sticks, as the first test
        // checks.
        Pam.init(activity, APP_ID);
        // Each callback becomes a line of event name, placement and any extra fields, which await
        // matches by prefix.
        Pam.addAdsManagerListener(new AdsListener() {
            public void onClosed(String placement, AdType type) { events.add("closed " + placement); }
            public void onFailedToLoad(String placement, AdType type, AdError error) { events.add("failed " + placement + " " + error); }
            public void onImpression(String placement, AdType type) { events.add("impression " + placement); }
            public void onInterstitialClicked(String placement) { events.add("clicked " + placement); }
            public void onLoaded(String placement, AdType type, String provider) { events.add("loaded " + placement + " " + provider); }
            public void onOpened(String placement, AdType type) { events.add("opened " + placement); }
            public void onRewardedVideoCompleted(String placement, Reward reward) { events.add("reward " + placement + " " + reward.getName() + " " + reward.getAmount()); }
            public void onStatusChange(String placement, AdType type, AdState state) { events.add("status " + placement + " " + state); }
        });
    }

    /**
     * Pumps the main looper until an event starting with the prefix arrives, and returns it.
     */
    private String await(String prefix) throws InterruptedException {
        // 15-second budget. idle() runs tasks posted to the main looper, and the 20 ms sleep gives
        // background work time to deliver.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The first match in arrival order wins, so an older event from earlier in the same
            // test satisfies the wait before a newer one.
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no '" + prefix + "' in " + events);
    }

    @Test
    public void initKeepsTheFirstAppIdAndHashesTheDevice() {
        // A second init with another id must be ignored.
        Pam.init(activity, "another-app");

        assertEquals(APP_ID, Pam.getAppId());
        // 43 characters is the length of a 32-byte digest in base64 with its padding dropped.
        assertTrue(Pam.getDeviceHash().matches("[A-Z0-9+/]{43}"));
    }

    @Test
    public void loadFallsThroughTheWaterfallAndFailsNoFillWhenAllFail() throws Exception {
        // With the Google network refusing to fill, the load must fall through to the next
        // provider, which the assertion expects to be Facebook's.
        MobileAds.fill = false;
        try {
            Pam.loadInterstitial(activity, "fallthrough");
            assertTrue(await("loaded fallthrough").endsWith("FacebookInterstitialProvider"));
            // The AVAILABLE status must be the event immediately before "loaded".
            assertEquals("status fallthrough AVAILABLE", events.get(events.indexOf(await("loaded fallthrough")) - 1));
            assertTrue(Pam.isLoaded(AdType.INTERSTITIAL, "fallthrough"));

            // With both networks refusing, every step of the waterfall fails and the load as a
            // whole reports NO_FILL.
            AudienceNetworkAds.fill = false;
            Pam.loadInterstitial(activity, "exhausted");
            assertEquals("failed exhausted NO_FILL", await("failed exhausted"));
            assertFalse(Pam.isLoaded(AdType.INTERSTITIAL, "exhausted"));
        } finally {
            // Restored because these flags are static and shared with every later test.
            MobileAds.fill = true;
            AudienceNetworkAds.fill = true;
        }
    }

    @Test
    public void loadFailsDisabledForAnEmptyWaterfallAndInternalErrorWithoutAMatchingRule() throws Exception {
        // One placement has an empty waterfall in the served instructions, and the other matches
        // no rule.
        Pam.loadInterstitial(activity, "disabled");
        Pam.loadInterstitial(activity, "unmatched");

        assertEquals("failed disabled DISABLED", await("failed disabled"));
        assertEquals("failed unmatched INTERNAL_ERROR", await("failed unmatched"));
    }

    @Test
    public void aLoadThatFindsNoNetworkFailsAndTheNextLoadRuns() throws Exception {
        Pam.loadRewardedVideo(activity, "offline");
        // the network goes before the posted load reaches the mediated provider
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the posted load fails with NETWORK_ERROR; the previous
        // NetworkInfo is put back in finally.
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            assertEquals("failed offline NETWORK_ERROR", await("failed offline"));
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }

        // Same placement again, once online: the failed load must not leave it stuck, so this one
        // loads.
        Pam.loadRewardedVideo(activity, "offline");
        await("loaded offline");
    }

    @Test
    public void showAnswersOpenedImpressionClosedAndTheConfiguredReward() throws Exception {
        // A show before any load returns false.
        assertFalse(Pam.showInterstitial("shown"));

        Pam.loadInterstitial(activity, "shown");
        await("loaded shown");
        assertTrue(Pam.showInterstitial("shown"));
        // The test treats UNAVAILABLE as arriving after the show's events, so by then opened,
        // impression and closed are recorded.
        await("status shown UNAVAILABLE");
        int opened = events.indexOf("opened shown");
        assertTrue(opened >= 0);
        // The three show events must be consecutive and in this order.
        assertEquals(List.of("opened shown", "impression shown", "closed shown"), events.subList(opened, opened + 3));
        // A shown ad is used up.
        assertFalse(Pam.isLoaded(AdType.INTERSTITIAL, "shown"));

        Pam.loadRewardedVideo(activity, "bonus");
        await("loaded bonus");
        assertTrue(Pam.showRewardedVideo("bonus"));
        // The reward's name and amount come from the served instructions for this placement.
        assertEquals("reward bonus gems 5", await("reward bonus"));
    }

    @Test
    public void servingCapRefusesAShowPastIt() throws Exception {
        Pam.loadInterstitial(activity, "capped");
        await("loaded capped");
        assertTrue(Pam.showInterstitial("capped"));
        await("closed capped");

        // Cleared because await returns the first match, and the earlier "loaded capped" would end
        // the next wait at once.
        events.clear();
        Pam.loadInterstitial(activity, "capped");
        await("loaded capped");
        // Loaded yet refused: the earlier show counts against this placement's serving cap.
        assertFalse(Pam.showInterstitial("capped"));
    }

    @Test
    public void customPropertyAndTheServersCountryPickTheRule() throws Exception {
        // any fetch stores the country that the server's header gives; the rule also asks for the
        // user's bucket, which the user id gives
        new MediationInstructionsLoader(activity).fetchInstructions();
        // Set before the load so the rule's condition on the level sees it.
        Pam.setCustomProperty("level", "7");

        Pam.loadInterstitial(activity, "targeted");

        assertTrue(await("loaded targeted").endsWith("FacebookInterstitialProvider"));
    }

    @Test
    public void consentReachesTheNetworkOnItsNextLoad() throws Exception {
        Pam.setUserConsent(activity, Pam.GdprConsent.NON_PERSONALIZED);
        Pam.setUserUnderAgeOfConsent(activity, true);
        try {
            Pam.loadInterstitial(activity, "consent");
            await("loaded consent");

            // "npa" set to "1" is the Google request extra for non-personalized ads, read from the
            // last request the Google class recorded.
            assertEquals("1", MobileAds.lastRequest.extras.getString("npa"));
            assertEquals(AdRequest.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, MobileAds.lastRequest.tagForUnderAgeOfConsent);
        } finally {
            // Reset so consent and age do not carry into other tests.
            Pam.setUserConsent(activity, Pam.GdprConsent.UNKNOWN);
            Pam.setUserUnderAgeOfConsent(activity, false);
        }
    }

    @Test
    public void eventsAreWrittenToAPendingFileAndKeptUntilAPostSucceeds() throws Exception {
        // as Pam.init does, which took effect only in the first test: files go to this test's app
        EventsSender.init(activity);
        // Binding port 0 and closing at once gives a local port with nothing listening, so every
        // post to it fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(CustomServer.PROPERTY, "http://127.0.0.1:" + closedPort);
        try {
            // a load queues its "LC" event at once
            Pam.loadInterstitial(activity, "events");
            File pending = null;
            // Polls up to 150 times, 50 ms apart, for a pending file holding this placement's
            // event.
            for (int i = 0; i < 150 && pending == null; i++) {
                Thread.sleep(50);
                pending = findPending("\"pn\":\"events\"");
            }
            assertTrue("no pending file", pending != null);
            assertTrue(Hashing.readString(pending.getPath()).contains("\"u\":"));

            // one post tick has passed, and it failed
            Thread.sleep(8500);
            // Still on disk after a failed post, since only a successful post removes it.
            assertTrue(pending.exists());
        } finally {
            // Pointing back at the live server lets the next post succeed and delete the file.
            System.setProperty(CustomServer.PROPERTY, serverUrl);
        }
        // Waits up to 200 times, 50 ms apart, for the pending file to go.
        for (int i = 0; i < 200 && findPending("\"pn\":\"events\"") != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(null, findPending("\"pn\":\"events\""));
    }

    private File findPending(String content) throws IOException {
        // Pending event files start with "pe_" in the app's files directory; their contents pick
        // out this test's file among others.
        File[] files = activity.getApplicationContext().getFilesDir().listFiles((FileFilter) f -> f.getName().startsWith("pe_"));
        for (File file : files) {
            if (Hashing.readString(file.getPath()).contains(content)) {
                return file;
            }
        }
        return null;
    }

    @Test
    public void debugSettingsReloadTheInstructionsAndLogUnderTheTag() throws Exception {
        // A 600-second max-age keeps the first fetched copy fresh, so the next loader can answer
        // from cache.
        MediationServer fresh = new MediationServer(new File(PamTest.class.getResource("instructions.json").toURI()), APP_ID, "DE", 600);
        System.setProperty(CustomServer.PROPERTY, fresh.start());
        try {
            new MediationInstructionsLoader(activity).fetchInstructions();
            // Stopped so only the cache can answer.
            fresh.stop();
            // a fresh cache answers without the server ...
            assertEquals("8", new MediationInstructionsLoader(activity).fetchInstructions().getMiVersion());

            // ... unless every fetch must reload
            Pam.setDebugReloadMediationInstructions(true);
            try {
                new MediationInstructionsLoader(activity).fetchInstructions();
                fail("fetched without a server");
            } catch (Exception e) {
                assertTrue(e instanceof IOException);
            }
        } finally {
            // Reset in finally so later loads may use the cache again.
            Pam.setDebugReloadMediationInstructions(false);
            System.setProperty(CustomServer.PROPERTY, serverUrl);
        }

        Pam.setLogTag("game-ads");
        Pam.setDebugLogEnabled(true);
        // Logged only while debug logging is on, under the current tag.
        Logger.log("debug line");
        Pam.setDebugLogEnabled(false);
        Logger.log("hidden line");
        // The tag goes back to "piq" before the assert, so later tests don't log under "game-ads".
        Pam.setLogTag("piq");
        // Exactly one line under the custom tag: the debug line, not the one logged after logging
        // was turned off.
        assertEquals(1, ShadowLog.getLogsForTag("game-ads").size());
    }
}
