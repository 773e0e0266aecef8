// Stand-in for Unity Monetization's ShowAdPlacementContent: an ad to show, which starts, completes
// and is then used up until the SDK fills the placement again.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
    private final String placementId;
    private final Runnable usedUp;

    /** usedUp runs once the ad has been shown, so the SDK can take it away and fill again. */
    public ShowAdPlacementContent(String placementId, UnityMonetization.PlacementContentState state, Runnable usedUp) {
        super(state);
        this.placementId = placementId;
        this.usedUp = usedUp;
    }

    @Override
    public String getType() {
        return "SHOW_AD";
    }

    /**
     * Nothing is displayed here, the activity is ignored and the finish is always COMPLETED,
     * whereas Unity Monetization shows the ad and can finish SKIPPED or ERROR.
     */
    public void show(Activity activity, IShowAdListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onAdStarted(placementId));
        main.post(() -> {
            // Taken away before the finish is told, so a load that the finish starts waits for
            // the next fill.
            usedUp.run();
            listener.onAdFinished(placementId, UnityAds.FinishState.COMPLETED);
        });
    }
}
