// Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial: preloads one rewarded ad and
// shows it once, as a video watched to its end.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Unlike the AppLovin SDK, which shows the rewarded ad on screen, this stub ignores context and
 * rewardListener and only posts display and playback callbacks reporting the video fully watched.
 */
public class AppLovinIncentivizedInterstitial {
    private final AppLovinSdk sdk;
    private final String zoneId;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(null, sdk);
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd received) {
                ad = received;
                listener.adReceived(received);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                listener.failedToReceiveAd(errorCode);
            }
        });
    }

    /** rewardListener stands for the SDK's reward listener, which the adapter leaves out. */
    public void show(Context context, Object rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
            AppLovinAdDisplayListener displayListener) {
        if (ad != null) {
            AppLovinInterstitialAdDialog.play(ad, displayListener, playbackListener);
            ad = null;
        }
    }
}
