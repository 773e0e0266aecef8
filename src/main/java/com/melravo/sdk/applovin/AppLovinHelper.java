/*
 * Shared by the AppLovin adapters: translates AppLovin load error codes into AdError, pushes the
 * stored consent and age flags into AppLovinPrivacySettings, and extracts a zone id from a
 * colon-separated config string.
 */
package com.melravo.sdk.applovin;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.melravo.sdk.SdkPreferences;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.Pam;

class AppLovinHelper {

    static AdError mapErrorCode(int errorCode) {
        AdError adError;
        // Unlisted codes map to UNKNOWN; for example, 204 yields NO_FILL and -1 yields UNKNOWN.
        switch (errorCode) {
            case -103:
                adError = AdError.NETWORK_ERROR;
                break;

            case -102:
                adError = AdError.TIMEOUT;
                break;

            case -22:
                adError = AdError.DISABLED;
                break;

            case 204:
                adError = AdError.NO_FILL;
                break;

            default:
                adError = AdError.UNKNOWN;
        }
        return adError;
    }

    public static void applyPrivacySettings(Context context) {
        Pam.GdprConsent consent = SdkPreferences.getInstance(context).getGdprConsent();
        // UNKNOWN leaves AppLovin's own setting untouched; PERSONALIZED passes true and any other
        // known value passes false.
        if (consent != Pam.GdprConsent.UNKNOWN) {
            AppLovinPrivacySettings.setHasUserConsent(consent == Pam.GdprConsent.PERSONALIZED, context);
        }

        boolean ageRestricted = SdkPreferences.getInstance(context).isAgeRestricted();
        // Only true is pushed; a false flag makes no call and leaves AppLovin's value as it was.
        if (ageRestricted) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
        }
    }

    // returns the fourth ':'-separated part, or an empty string unless there are exactly four parts
    static String parseZoneId(String s) {
        // For example, "a:b:c:d" gives "d" and "a:b:c" gives "". Java's split drops trailing empty
        // parts, so "a:b:c:" yields three parts and also gives "".
        String[] split = s.split(":");
        if (split.length == 4) {
            return split[3];
        }
        return "";
    }
}
