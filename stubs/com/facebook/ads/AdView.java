// Stand-in for the Audience Network SDK's AdView: a banner's view, holding its listener.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId) {
        super(context);
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Only stored: this stub never loads a banner, so the listener is never called.
     */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
