/*
 * Stands in for an app's AdListener in the adapter tests: each callback becomes one short string
 * appended to events, and expect is the only place the list is compared and emptied. Because
 * expect clears what it checked, consecutive calls in a test check consecutive slices of the
 * callback stream, and any callback left unchecked shows up in the next call.
 */
package com.melravo.sdk.providers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.Reward;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records an adapter's callbacks by name, so a test can assert what arrived and in which order.
 */
public class RecordingAdListener implements AdListener {
    /**
     * Callbacks append here in arrival order, and only expect reads and clears the list, so its
     * order is the order the tests assert.
     */
    public final List<String> events = new ArrayList<>();

    /**
     * Runs the main looper until the given events have all arrived, allowing for adapters that
     * wait on a background thread, asserts that exactly these arrived since the last call, and
     * forgets them.
     */
    public void expect(String... expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The loop waits on the count alone: expecting ("loaded") with nothing arriving spins
        // until the 10-second deadline, then fails showing []. With no arguments the do-while
        // still idles once and sleeps 10 ms before checking that nothing came.
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while (events.size() < expected.length && System.currentTimeMillis() < deadline);
        // One more idle picks up callbacks posted during the last sleep, so an extra late event
        // fails the equality instead of leaking into the next expect.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    /**
     * Joins this listener to the adapter, loads it, shows it, and expects the given show events.
     */
    public void loadAndShow(AdNetworkAdapter provider, Activity activity, String... shown) throws InterruptedException {
        provider.setListener(this);
        provider.load(activity);
        expect("loaded");
        assertTrue(provider.showAd(activity));
        expect(shown);
    }

    @Override
    public void onClosed() {
        events.add("closed");
    }

    @Override
    public void onFailedToLoad(AdError error) {
        events.add("failed " + error);
    }

    @Override
    public void onImpression() {
        events.add("impression");
    }

    @Override
    public void onInterstitialClicked() {
        events.add("clicked");
    }

    @Override
    public void onLoaded(String adNetworkName) {
        // The network name is dropped, so tests compare only "loaded".
        events.add("loaded");
    }

    @Override
    public void onNoLongerAvailable() {
        events.add("gone");
    }

    @Override
    public void onOpened() {
        events.add("opened");
    }

    @Override
    public void onRewardedVideoCompleted(Reward reward) {
        // Name and amount are joined with spaces, so a reward named coins with amount 50 reads
        // "reward coins 50"; trim removes the space left over when a part prints as nothing.
        events.add(reward == null ? "reward" : ("reward " + reward.getName() + " " + reward.getAmount()).trim());
    }
}
