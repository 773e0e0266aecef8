// Stand-in for the Audience Network SDK's NativeAdBase: the common base of native ads.
package com.facebook.ads;

import android.content.Context;

public class NativeAdBase {
    /**
     * Both arguments are ignored; this stub holds no ad.
     */
    public NativeAdBase(Context context, String placementId) {
    }
}
