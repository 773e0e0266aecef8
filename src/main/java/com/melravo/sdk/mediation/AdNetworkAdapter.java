package com.melravo.sdk.mediation;

import android.content.Context;

public interface AdNetworkAdapter {

    void load(Context context);

    /**
     * SharedAdProvider sets this once and routes every callback to its holders.
     */
    void setListener(AdListener listener);

    /**
     * @param context of a requesting activity.
     * @return is ad displayed
     */
    boolean showAd(Context context);
}
