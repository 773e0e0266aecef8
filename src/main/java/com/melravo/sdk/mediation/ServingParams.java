/*
 * Holds the three optional caps a serving rule may set. They are boxed Integers so an absent JSON
 * key stays null. ImpressionHistory.canShowAd reads them before a show.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard$Keep;

/**
 * A rule's serving caps, read by Gson from the instructions. A null value means no limit.
 */
public class ServingParams implements Proguard$Keep {
    private Integer maximumImpressionsPerDay;
    private Integer maximumImpressionsPerHour;
    /**
     * ImpressionHistoryTest pins the boundary: an impression 330 seconds old is refused under a
     * value of 5 and allowed under 4.
     */
    private Integer minimumMinutesBetweenAds;

    public Integer getMaximumImpressionsPerDay() {
        return maximumImpressionsPerDay;
    }

    public Integer getMaximumImpressionsPerHour() {
        return maximumImpressionsPerHour;
    }

    public Integer getMinimumMinutesBetweenAds() {
        return minimumMinutesBetweenAds;
    }
}
