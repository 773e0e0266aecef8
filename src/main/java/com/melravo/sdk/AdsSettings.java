/*
 * Holds process-wide ad switches in static fields that static accessors read and write. showAds
 * starts true, while forKids stays null until set, which separates unset from false.
 */
package com.melravo.sdk;

import com.melravo.sdk.common.Proguard$KeepMethods;

public class AdsSettings implements Proguard$KeepMethods {
    public static boolean showAds = true;

    public static boolean isAdsEnabled() {
        return showAds;
    }

    private static Boolean forKids = null;

    public static Boolean isForKids() {
        return forKids;
    }

    public static void setShowAds(boolean showAds) {
        AdsSettings.showAds = showAds;
    }

    public static void setIsForKids(boolean forKids) {
        AdsSettings.forKids = forKids;
    }

}
