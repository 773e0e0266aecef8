// Stand-in for the AppLovin SDK's AppLovinPrivacySettings: keeps what the app set, so a run can
// see it arrived.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    /** The last consent the app set, or null while it set none. */
    public static Boolean hasUserConsent;
    public static boolean isAgeRestrictedUser;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setIsAgeRestrictedUser(boolean ageRestricted, Context context) {
        isAgeRestrictedUser = ageRestricted;
    }
}
