/*
 * Checks ImpressionHistory.canShowAd against ServingParams parsed by Gson from small JSON
 * snippets, so keys left out stay null. Each test records under its own placement key, so
 * impressions from one test can't count against the other.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImpressionHistoryTest {

    private static ServingParams caps(String json) {
        return new Gson().fromJson(json, ServingParams.class);
    }

    @Test
    public void capsCountOnlyImpressionsInsideTheirWindow() {
        ImpressionHistory history = ImpressionHistory.getInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // 25 hours ago is outside the day window and 2 hours ago is inside it, so one impression
        // counts for the day and none for the hour.
        history.recordImpressionAt("caps-day", now - TimeUnit.HOURS.toMillis(25));
        history.recordImpressionAt("caps-day", now - TimeUnit.HOURS.toMillis(2));

        // With one impression in the day, a cap of 2 allows the show and a cap of 1 is already
        // reached.
        assertTrue(history.canShowAd(caps("{\"maximumImpressionsPerDay\":2}"), "caps-day"));
        assertFalse(history.canShowAd(caps("{\"maximumImpressionsPerDay\":1}"), "caps-day"));
        // The 2-hour-old impression is outside the hour window, so an hourly cap of 1 still allows
        // the show.
        assertTrue(history.canShowAd(caps("{\"maximumImpressionsPerHour\":1}"), "caps-day"));

        // recordImpression stamps the current time, putting one impression inside the hour.
        history.recordImpression("caps-day");
        assertFalse(history.canShowAd(caps("{\"maximumImpressionsPerHour\":1}"), "caps-day"));
        // Null params mean no caps apply.
        assertTrue(history.canShowAd(null, "caps-day"));
    }

    @Test
    public void minutesBetweenAdsMustBeExceeded() {
        ImpressionHistory history = ImpressionHistory.getInstance(RuntimeEnvironment.getApplication());
        // The last impression is five and a half minutes old.
        history.recordImpressionAt("caps-pace", System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(330));

        // The limit is only passed once the whole minutes elapsed exceed it: five and a half
        // minutes is refused under 5 and allowed under 4.
        assertFalse(history.canShowAd(caps("{\"minimumMinutesBetweenAds\":5}"), "caps-pace"));
        assertTrue(history.canShowAd(caps("{\"minimumMinutesBetweenAds\":4}"), "caps-pace"));
    }
}
