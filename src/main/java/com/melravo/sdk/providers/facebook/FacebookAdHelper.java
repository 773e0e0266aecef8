/*
 * Translates Audience Network error codes into the mediation layer's AdError values and starts the
 * Audience Network SDK. The providers in this package use the first to settle failed loads and the
 * second to start the SDK.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;

class FacebookAdHelper {

    // Maps Audience Network error codes to mediation errors
    public static AdError fromErrorCode(int errorCode) {
        // Only five codes are recognised. For example, 1001 gives NO_FILL, while any other value,
        // such as 3001, falls to UNKNOWN.
        switch (errorCode) {
            case 1000:
                return AdError.NETWORK_ERROR;
            case 1001:
                return AdError.NO_FILL;
            case 1002:
                return AdError.LOAD_TOO_FREQUENTLY;
            case 2000:
                return AdError.SERVER_ERROR;
            case 2001:
                return AdError.INTERNAL_ERROR;
            default:
                return AdError.UNKNOWN;
        }
    }

    static void initialize(Context context) {
        AudienceNetworkAds
                .buildInitSettings(context)
                .withInitListener(new AudienceNetworkAds.InitListener() {
                    @Override
                    public void onInitialized(AudienceNetworkAds.InitResult initResult) {
                        // Only a successful result is logged. A failed initialization produces no
                        // output here, and callers go on to load regardless, since this method
                        // returns nothing.
                        if (initResult.isSuccess()) {
                            Logger.log(initResult.getMessage());
                        }
                    }
                })
                .initialize();
    }

}
