package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAd;
import com.dralatec.traceback.SafeRunnable;

/**
 * Wraps the listener of an already handled native ad once more, posted after the first wrapping.
 */
final class ReportFetchRunnable extends SafeRunnable {

    private NativeAdListenerInjector owner;
    private NativeAd ad;

    ReportFetchRunnable(NativeAdListenerInjector owner, NativeAd ad) {
        this.owner = owner;
        this.ad = ad;
    }

    @Override
    public final void safeRun() {
        NativeAdListenerInjector.rewrapListener(owner, ad);
    }

}
