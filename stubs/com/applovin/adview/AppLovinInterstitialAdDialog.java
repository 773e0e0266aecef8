// Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog: shows a loaded ad once, as a
// video played to its end; a used-up or missing ad shows nothing.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Unlike the AppLovin SDK, this stub draws nothing and never calls a click listener; showAndRender
 * only posts fixed display and playback callbacks reporting the video fully watched.
 */
public class AppLovinInterstitialAdDialog {
    private static final Set<AppLovinAd> shown = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener playbackListener;

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        // Nobody clicks a stand-in's ad.
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        playbackListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        if (ad != null && shown.add(ad)) {
            play(ad, displayListener, playbackListener);
        }
    }

    static void play(AppLovinAd ad, AppLovinAdDisplayListener display, AppLovinAdVideoPlaybackListener playback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            display.adDisplayed(ad);
            playback.videoPlaybackBegan(ad);
            playback.videoPlaybackEnded(ad, 100, true);
            display.adHidden(ad);
        });
    }
}
