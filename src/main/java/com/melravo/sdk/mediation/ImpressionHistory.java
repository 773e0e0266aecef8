/*
 * Keeps a list of impression timestamps in milliseconds for each ad unit id and decides whether
 * frequency caps allow another ad. The single instance parses the map once from the
 * impressionHistory preference as JSON. recordImpressionAt appends a timestamp and writes the
 * whole map back. canShowAd drops entries older than a day and then checks the daily, hourly and
 * spacing limits. Callers go through getInstance so that every recording and every check share one
 * map.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melravo.sdk.SdkPreferences;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Impression timestamps for each ad unit, persisted as JSON in the impressionHistory preference.
 */
class ImpressionHistory {

    /**
     * Created lazily on the first getInstance call, so the context passed on any later call is
     * ignored.
     */
    private static ImpressionHistory instance;
    private Map<String, List<Long>> showTimes;
    private SdkPreferences preferences;
    private Gson gson = new Gson();

    private ImpressionHistory(Context context) {
        preferences = SdkPreferences.getInstance(context);
        // A null preference is treated like an empty one and gives a fresh empty map.
        String historyString = StringUtil.nullToEmpty(preferences.getImpressionHistory());
        if (!historyString.isEmpty()) {
            try {
                // The raw JSON is attached to the error report before parsing, so a parse failure
                // can be traced to the stored text.
                ErrorReporter.getInstance().setValue("historyString", historyString);
                showTimes = gson.fromJson(historyString, new TypeToken<Map<String, List<Long>>>(){}.getType());
            } catch (Exception e) {
                // Corrupt history is reported and replaced by an empty map instead of failing
                // construction.
                ErrorReporter.getInstance().reportException(new IllegalStateException("Failed getting showTimes:", e));
                showTimes = new HashMap<>();
            }
        } else {
            showTimes = new HashMap<>();
        }
    }

    public static ImpressionHistory getInstance(Context context) {
        if (instance == null) {
            instance = new ImpressionHistory(context);
        }
        return instance;
    }

    public void recordImpression(String id) {
        recordImpressionAt(id, null);
    }

    public void recordImpressionAt(String id, Long timestamp) {
        timestamp = timestamp == null ? System.currentTimeMillis() : timestamp;
        List<Long> impressionTimes = showTimes.get(id);
        if (impressionTimes == null) {
            impressionTimes = new ArrayList<>();
            showTimes.put(id, impressionTimes);
        }
        impressionTimes.add(timestamp);
        // Each recording serializes the whole map and saves it at once, so the preference holds
        // the new impression right away.
        preferences.setImpressionHistory(gson.toJson(showTimes));
        preferences.savePreferences();
    }

    public boolean canShowAd(ServingParams params, String adUnitId) {
        // Without serving params there are no caps to enforce.
        if (params == null) {
            return true;
        }

        List<Long> impressionTimes = showTimes.get(adUnitId);

        if (impressionTimes == null) {
            // If there are no impressions, we can always show an ad
            return true;
        }

        long now = System.currentTimeMillis();
        long dayAgo = now - TimeUnit.DAYS.toMillis(1);
        long hourAgo = now - TimeUnit.HOURS.toMillis(1);

        // Remove old impressions from this list
        Iterator<Long> iterator = impressionTimes.iterator();
        // Pruning edits the list in the map in place, and the shorter list reaches preferences
        // only on the next recordImpressionAt.
        while (iterator.hasNext()) {
            long timeMillis = iterator.next();
            if (timeMillis < dayAgo) {
                iterator.remove();
            }
        }

        if (impressionTimes.size() == 0) {
            return true;
        }

        // Count impressions within the last day and within the last hour
        int impressionsLastDay = 0;
        int impressionsLastHour = 0;
        // Example: with impressions 2 hours and 20 minutes ago, impressionsLastDay becomes 2 and
        // impressionsLastHour becomes 1.
        for (long timeMillis: impressionTimes) {
            if (timeMillis > dayAgo) {
                impressionsLastDay++;
            }
            if (timeMillis > hourAgo) {
                impressionsLastHour++;
            }
        }

        Integer maximumImpressionsPerDay = params.getMaximumImpressionsPerDay();
        if (maximumImpressionsPerDay != null && impressionsLastDay >= maximumImpressionsPerDay) {
            return false;
        }

        Integer maximumImpressionsPerHour = params.getMaximumImpressionsPerHour();
        if (maximumImpressionsPerHour != null && impressionsLastHour >= maximumImpressionsPerHour) {
            return false;
        }

        Integer minimumMinutesBetweenAds = params.getMinimumMinutesBetweenAds();
        // The last element is the newest, because recordImpressionAt appends in call order.
        Long lastShowTime = impressionTimes.get(impressionTimes.size() - 1);
        // The gap is truncated to whole minutes and must exceed the minimum. With a minimum of 5,
        // a gap of 5 min 30 s becomes 5 and is refused, while a gap of 6 minutes passes.
        return minimumMinutesBetweenAds == null ||
                TimeUnit.MILLISECONDS.toMinutes(now - lastShowTime) > minimumMinutesBetweenAds;

    }
}
