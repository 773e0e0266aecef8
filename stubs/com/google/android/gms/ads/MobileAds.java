// Stand-in for the AdMob SDK's MobileAds: the SDK's entry point, and the switches a run turns.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** False makes every load answer ERROR_CODE_NO_FILL, so a waterfall falls through. */
    public static boolean fill = true;

    /** The last request an ad loaded with, so a run can see the consent extras that reached it. */
    public static AdRequest lastRequest;

    public static void initialize(Context context, String appId) {
        // Nothing to set up: loads answer at once.
    }
}
