// Stand-in for the AppLovin SDK's ad service: a load fills unless AppLovinSdk.fill is off.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    /** AppLovin's code for a load that found no ad. */
    private static final int NO_FILL = 204;

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        load(listener);
    }

    /**
     * The zone is ignored here, whereas AppLovin loads the ad from that zone.
     */
    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        load(listener);
    }

    private void load(AppLovinAdLoadListener listener) {
        boolean filled = AppLovinSdk.fill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) {
                listener.adReceived(new AppLovinAd() {
                });
            } else {
                listener.failedToReceiveAd(NO_FILL);
            }
        });
    }
}
