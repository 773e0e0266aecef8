/*
 * An ad adapter that never loads: each load reports NOT_CONFIGURED to the current listener, if
 * any, and showAd always returns false.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

class NotConfiguredAdProvider implements AdNetworkAdapter {

    private AdListener listener;

    @Override
    public void load(Context context) {
        if (listener != null) {
            listener.onFailedToLoad(AdError.NOT_CONFIGURED);
        }
    }

    @Override
    public void setListener(AdListener adListener) {
        this.listener = adListener;
    }

    @Override
    public boolean showAd(Context context) {
        return false;
    }
}
