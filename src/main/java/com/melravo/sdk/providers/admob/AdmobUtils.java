/*
 * Shared helpers for both AdMob providers: one turns AdMob load error codes into mediation AdError
 * values, and the other builds an AdRequest from the consent and age settings held in
 * SdkPreferences.
 */
package com.melravo.sdk.providers.admob;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.melravo.sdk.SdkPreferences;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.Pam;

public class AdmobUtils {
    static AdError toAdError(int adError) {
        // Only the four listed AdMob codes have a counterpart; any other value falls through to
        // UNKNOWN.
        switch (adError) {
            case AdRequest.ERROR_CODE_NO_FILL:
                return AdError.NO_FILL;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return AdError.INVALID_REQUEST;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return AdError.NETWORK_ERROR;
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return AdError.INTERNAL_ERROR;
            default:
                return AdError.UNKNOWN;
        }
    }

    static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        Pam.GdprConsent gdprConsent = SdkPreferences.getInstance(context).getGdprConsent();
        // Only NON_PERSONALIZED consent adds the npa extra; every other consent value sends the
        // request without it.
        if (gdprConsent == Pam.GdprConsent.NON_PERSONALIZED) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        // Age restriction is checked separately from consent, so both settings can apply to the
        // same request.
        if (SdkPreferences.getInstance(context).isAgeRestricted()) {
            builder.setTagForUnderAgeOfConsent(AdRequest.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
        }

        return builder.build();
    }
}
